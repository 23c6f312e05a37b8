package theme;

import android.app.Activity;
import android.graphics.Bitmap;

import resources.ResourceStrings;

/**
 * The theme's action bar background, as a bitmap of its colour.
 */
public class BackgroundProvider {

    public Bitmap getBitmap(Activity activity) {
        // A single pixel holds the colour. A missing theme colour leaves it transparent.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ResourceStrings.getColor("actionbarBackgroundColor"));
        return bitmap;
    }
}
