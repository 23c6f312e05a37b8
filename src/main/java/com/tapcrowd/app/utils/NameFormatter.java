package com.tapcrowd.app.utils;

/**
 * Formats people's names for display.
 */
public final class NameFormatter {

    private NameFormatter() {
    }

    /** The name's first letter in upper case, or "" for no name. */
    public static String initial(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        // Uses the first non-blank character, upper-cased in the default locale.
        return name.trim().substring(0, 1).toUpperCase();
    }

    /** The name with its runs of white space (non-breaking spaces included) made one space, trimmed. */
    public static String clean(String name) {
        return name.replaceAll("[\\s\\u00A0]+", " ").trim();
    }
}
