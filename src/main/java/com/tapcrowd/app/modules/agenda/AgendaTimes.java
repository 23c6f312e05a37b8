package com.tapcrowd.app.modules.agenda;

import java.util.Locale;

/**
 * Session times as the agenda compares them.
 */
public final class AgendaTimes {

    private AgendaTimes() {
    }

    /** "HH:mm" from a time such as "9h30" and its minutes ("30"). */
    public static String formatTime(String time, String minutes) {
        // Only the hour is padded: ("9h30", "30") gives "09:30"; the minutes are used as given.
        return String.format(Locale.ENGLISH, "%02d:%s", Integer.parseInt(time.split("[h:]")[0].trim()), minutes);
    }
}
