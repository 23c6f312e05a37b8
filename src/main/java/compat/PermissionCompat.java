package compat;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Permission checks on every API level.
 */
public final class PermissionCompat {

    private PermissionCompat() {
    }

    public static int checkSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }
}
