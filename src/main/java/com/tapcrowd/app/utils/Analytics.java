package com.tapcrowd.app.utils;

import android.app.Activity;

import java.util.List;

import database.Database;

/**
 * The current event: the event of the app's record (table app) and its settings (table events).
 */
public final class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /**
     * The first app row's eventid, or null when the app table is empty; the other getters all go
     * through this.
     */
    public String getEventId() {
        List<ApiRecord> apps = Database.rawQuery("SELECT eventid FROM app LIMIT 1");
        return apps.isEmpty() ? null : apps.get(0).get("eventid");
    }

    public String getEventName(Activity activity) {
        return event().get("name");
    }

    /** The event's time zone id, e.g. "Europe/Brussels". */
    public String getTimezoneId() {
        return event().get("timezone");
    }

    /** The event's clock: "12" or "24". */
    public String getTimeFormat() {
        // "24" both when the column is missing and when it holds null.
        return event().getOrDefault("timeformat", "24");
    }

    /**
     * Reads the events row again on each call; nothing is cached.
     */
    private ApiRecord event() {
        return Database.querySingle("events", "id", getEventId());
    }
}
