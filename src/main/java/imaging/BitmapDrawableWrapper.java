package imaging;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.tapcrowd.app.TCApplication;

/**
 * A bitmap drawable as large as its bitmap in pixels, whatever the screen density: a floor plan's
 * coordinates are pixels of its image.
 */
public class BitmapDrawableWrapper extends BitmapDrawable {

    public BitmapDrawableWrapper(Bitmap bitmap) {
        super(TCApplication.getContext().getResources(), bitmap);
    }

    /**
     * Given the app's resources, BitmapDrawable may report a size scaled by screen density; the
     * raw pixel size keeps the floor plan's coordinates in image pixels.
     */
    @Override
    public int getIntrinsicWidth() {
        return getBitmap().getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBitmap().getHeight();
    }
}
