package com.tapcrowd.app.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.tapcrowd.app.TCApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time formatting, and the keyboard helper of the forms.
 */
public final class DateTimeFormatter {

    private DateTimeFormatter() {
    }

    /** Hides the soft keyboard while it serves a text field. */
    public static void hideKeyboard() {
        // The application context lets this run without an activity.
        InputMethodManager manager = (InputMethodManager) TCApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && manager.isAcceptingText()) {
            // toggleSoftInput switches the keyboard's state, so it runs only while a text field is
            // accepting input.
            manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A time read with the pattern (e.g. "HH:mm") written for the event's clock: "09:30" or
     * "9:30 AM"; a time that does not parse is given back as it is.
     */
    public static String format(Context context, String time, String pattern) {
        try {
            // A failed parse or a null argument ends in the catch and gives back the input
            // unchanged. Example: "14:05" read with "HH:mm" on a 12-hour clock gives "2:05 PM".
            Date date = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(time);
            // Any value other than "12" gives the 24-hour clock.
            String clock = "12".equals(Analytics.getInstance().getTimeFormat()) ? "h:mm a" : "HH:mm";
            return new SimpleDateFormat(clock, Locale.ENGLISH).format(date);
        } catch (ParseException | RuntimeException e) {
            return time;
        }
    }

    /** A date in the device's long date format, e.g. "March 12, 2026". */
    public static String formatDate(Context context, Date date) {
        // Uses the device's default locale and time zone.
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }
}
