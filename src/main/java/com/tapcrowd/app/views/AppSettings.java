package com.tapcrowd.app.views;

import android.content.Context;

/**
 * Shows the app's message dialogs.
 */
public final class AppSettings {

    private AppSettings() {
    }

    /** A message with an OK button that closes it. */
    public static AppDialog showMessage(Context context, boolean cancelable, String title, String message) {
        // With no listener, the OK button simply closes the dialog.
        return showDialog(context, cancelable, title, message, context.getString(android.R.string.ok), null);
    }

    /** A message with one button. */
    public static AppDialog showDialog(Context context, boolean cancelable, String title, String message, String ok, AppDialog.OnClickListener okListener) {
        // A null cancel text means no negative button is added.
        return showDialog(context, cancelable, title, message, ok, null, okListener, null);
    }

    /** A message with a confirm and a cancel button. */
    public static AppDialog showDialog(Context context, boolean cancelable, String title, String message, String ok, String cancel, AppDialog.OnClickListener okListener, AppDialog.OnClickListener cancelListener) {
        AppDialog dialog = new AppDialog(context, cancelable, title, message, ok, okListener, cancel, cancelListener);
        // The dialog is already shown when it is returned. The caller keeps it in order to dismiss
        // it later.
        dialog.show();
        return dialog;
    }
}
