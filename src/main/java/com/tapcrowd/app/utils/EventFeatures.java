package com.tapcrowd.app.utils;

import database.Database;

/**
 * The features switched on for an event (table features).
 */
public final class EventFeatures {

    private EventFeatures() {
    }

    public static boolean hasFeature(String eventId, String featureId) {
        // Both ids must match, so a feature row that belongs to another event does not count.
        return Database.selectFirstWithArgs("features", "featureid = ? AND eventid = ?", new String[]{featureId, eventId}).has("featureid");
    }
}
