package com.tapcrowd.app.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.tapcrowd.app.TCApplication;

/**
 * Date and time formatting, and the keyboard helper of the forms.
 */
public final class DateTimeFormatter {

    private DateTimeFormatter() {
    }

    /** Hides the soft keyboard while it serves a text field. */
    public static void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) TCApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && manager.isAcceptingText()) {
            manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
