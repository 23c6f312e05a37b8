package com.tapcrowd.app.utils;

/**
 * Date and time formatting, and the keyboard helper of the forms.
 */
public final class DateTimeFormatter {

    private DateTimeFormatter() {
    }
}
