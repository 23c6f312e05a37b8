package com.tapcrowd.app.utils;

import android.text.TextUtils;

/**
 * Text helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** First and last name joined by a space, leaving out an empty part. */
    public static String getFullName(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder();
        if (!isEmpty(firstName)) {
            // Emptiness is checked before trimming. A blank first name adds nothing and no space
            // follows it, so (" ", "Li") gives "Li".
            builder.append(firstName.trim());
        }
        if (!isEmpty(lastName)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(lastName.trim());
        }
        return builder.toString();
    }

    /** The upper-case initials of the first and last name, leaving out an empty part. */
    public static String getInitials(String firstName, String lastName) {
        // Each part gives its first character after trimming, so ("jo", "smith") gives "JS".
        String initials = (isEmpty(firstName) ? "" : firstName.trim().substring(0, 1))
                + (isEmpty(lastName) ? "" : lastName.trim().substring(0, 1));
        return initials.toUpperCase();
    }

    /** The text with the characters that HTML gives a meaning (&lt; &gt; &amp; quotes) escaped. */
    public static String escape(String text) {
        // Null passes through as null, not as "".
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /** True when the text is null or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** A start, a separator and an end joined by a range pattern of {@link TimeFormatter}. */
    public static String join(String start, String separator, String end, String pattern) {
        // The pattern takes the arguments by position: start, separator, end. With the 24-hour
        // pattern, ("09:30", "-", "10:30") gives "09:30-10:30".
        return String.format(pattern, start, separator, end);
    }
}
