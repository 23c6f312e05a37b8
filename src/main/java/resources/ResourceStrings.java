package resources;

import android.content.Context;

import com.tapcrowd.app.TCApplication;

/**
 * The app's labels and theme values by key: labels and values are the string resources of that
 * name (res/values/strings.xml), theme colours the colour resources (res/values/colors.xml).
 */
public final class ResourceStrings {

    private ResourceStrings() {
    }

    /** The label of the key, or the key itself when there is none. */
    public static String getString(String key) {
        // A missing label shows its key, so a misspelt key appears on screen instead of blank
        // text.
        return getString(key, key);
    }

    /** The label of the key, or fallback when there is none. */
    public static String getString(String key, String fallback) {
        Context context = TCApplication.getContext();
        // getIdentifier() gives 0 when no resource of that name and type exists. The lookup by
        // name runs on every call.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    /** The theme colour of the key, or 0 (transparent) when there is none. */
    public static int getColor(String key) {
        Context context = TCApplication.getContext();
        int id = context.getResources().getIdentifier(key, "color", context.getPackageName());
        // A missing colour gives 0, so whatever uses it draws nothing.
        return id != 0 ? context.getResources().getColor(id, null) : 0;
    }
}
