package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares text through the apps the user picks.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * @param subject the subject line, or null
     */
    public static void share(Activity activity, String text, String subject, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // Without a subject, the extra is left out.
        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // The chooser asks every time, even when the user has set a default app for text.
        activity.startActivity(Intent.createChooser(send, chooserTitle));
    }
}
