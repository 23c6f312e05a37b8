package com.tapcrowd.app.utils;

import android.app.Activity;

/**
 * Screen titles.
 */
public final class TitleUtils {

    private TitleUtils() {
    }

    /** The title the activity's screen was launched with, or "" when there is none. */
    public static String getTitle(Activity activity) {
        String title = activity.getIntent().getStringExtra(ActivityLauncher.EXTRA_TITLE);
        // Callers get "" rather than null when the launch carried no title.
        return title != null ? title : "";
    }
}
