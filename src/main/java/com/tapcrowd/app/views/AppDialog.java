/*
 * Wraps an AlertDialog and sets its button handlers only once the dialog is shown, replacing the
 * built-in click handling. A button whose listener is null dismisses the dialog. A button with a
 * listener gets the AppDialog so it can call dismiss itself.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A message dialog with one or two buttons. A button with a listener leaves closing the dialog to
 * it; a button without one closes the dialog.
 */
public class AppDialog {

    public interface OnClickListener {
        void onClick(View view, AppDialog dialog);
    }

    private final AlertDialog dialog;

    public AppDialog(Context context, boolean cancelable, String title, String message, String positive, OnClickListener positiveListener, String negative, OnClickListener negativeListener) {
        // The null listener here is only a placeholder, because bind overwrites the button's click
        // handler once the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable).setMessage(message).setPositiveButton(positive, null);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, null);
        }
        dialog = builder.create();
        // The button views exist only after show, so binding has to wait for this callback.
        dialog.setOnShowListener(shown -> {
            bind(DialogInterface.BUTTON_POSITIVE, positiveListener);
            bind(DialogInterface.BUTTON_NEGATIVE, negativeListener);
        });
    }

    private void bind(int which, OnClickListener listener) {
        View button = dialog.getButton(which);
        // getButton can return null, so only the buttons it returns are bound.
        if (button != null) {
            button.setOnClickListener(view -> {
                if (listener != null) {
                    // The dialog stays open unless the listener calls dismiss.
                    listener.onClick(view, this);
                } else {
                    dismiss();
                }
            });
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
