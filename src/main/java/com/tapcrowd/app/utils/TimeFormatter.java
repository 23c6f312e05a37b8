package com.tapcrowd.app.utils;

import java.util.Date;
import java.util.TimeZone;

import database.Database;

/**
 * How a time range is written: the pattern that joins a start, a separator and an end
 * ({@link StringUtils#join(String, String, String, String)}), and the time zone's name.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** The range pattern of a clock ("12" or "24"): "9:30 AM - 10:30 AM" or "09:30-10:30". */
    public static String getPattern(String timeFormat) {
        // Any value other than "12", null included, gets the 24-hour pattern with no spaces.
        return "12".equals(timeFormat) ? "%1$s %2$s %3$s" : "%1$s%2$s%3$s";
    }

    /** The short name of the time zone, e.g. "CET"; "" when there is no zone. */
    public static String format(String timezoneId) {
        if (StringUtils.isEmpty(timezoneId)) {
            return "";
        }
        TimeZone zone = TimeZone.getTimeZone(timezoneId);
        // Daylight time is judged on today's date, so the name follows today's season (e.g. "CET"
        // or "CEST").
        return zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT);
    }

    /** The range pattern of the event's clock followed by the event's time zone. */
    public static String formatZone(String eventId) {
        ApiRecord event = Database.querySingle("events", "id", eventId);
        // With no zone, the trim drops the trailing space and leaves the bare pattern.
        return (getPattern(event.get("timeformat")) + " " + format(event.get("timezone"))).trim();
    }
}
