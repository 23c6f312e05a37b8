/*
 * Wraps Android intents and the calendar provider for the screens. openUrl and openDocument hand a
 * URL to whatever app handles ACTION_VIEW. addCalendarEvent reads the event's time zone, parses
 * both dates in that zone, and inserts an event into the first calendar the provider lists. It
 * reports the new event's id, or -1 on any failure.
 */
package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hands links and documents to the apps that open them, and puts events in the device calendar.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static void openUrl(Fragment fragment, String url) {
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openDocument(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Adds an event to the device's first calendar. The dates are "yyyy-MM-dd HH:mm:ss" in the
     * event's time zone.
     *
     * @return the calendar event's id, or -1 when there is no calendar or a date does not parse
     */
    public static long addCalendarEvent(Activity activity, String startDate, String endDate, String title, String description, String location, boolean allDay) {
        // Null when there is no event record; the device's zone is then used instead.
        String zone = Analytics.getInstance().getTimezoneId();
        // An English locale keeps the parsing independent of the device's language settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(zone != null ? TimeZone.getTimeZone(zone) : TimeZone.getDefault());
        ContentResolver resolver = activity.getContentResolver();
        // Only the _ID column is asked for, so it is column 0; the cursor is closed on every
        // return path.
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            // With no calendar on the device, nothing is inserted.
            if (calendars == null || !calendars.moveToFirst()) {
                return -1;
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
            // A date that does not match the pattern throws ParseException, and a null date throws
            // NullPointerException; both reach the catch below and give -1.
            values.put(CalendarContract.Events.DTSTART, format.parse(startDate).getTime());
            values.put(CalendarContract.Events.DTEND, format.parse(endDate).getTime());
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            // Stores the zone the dates were actually parsed in, so the device shows the same
            // wall-clock times.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, format.getTimeZone().getID());
            // The provider stores the flag as an integer, 1 or 0.
            values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
            Uri event = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            // The event's id is the last segment of the returned URI.
            return event == null ? -1 : ContentUris.parseId(event);
        } catch (ParseException | NullPointerException e) {
            AppLog.logger.error("AppUtils", "Calendar event not added: " + e);
            return -1;
        }
    }
}
