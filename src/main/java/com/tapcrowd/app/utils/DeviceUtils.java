package com.tapcrowd.app.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import database.Database;

/**
 * The event's modules (launchers) and features as the screens ask for them.
 */
public final class DeviceUtils {

    /** Module type of the sessions module. */
    public static final String SESSIONS_MODULE = "10";

    private DeviceUtils() {
    }

    /** The key that names an entity type of an event to the rating service: base64 of "type:eventid". */
    public static String encode(String entityType, String eventId) {
        // Example: "session" and "42" give base64 of "session:42", "c2Vzc2lvbjo0Mg=="; NO_WRAP
        // keeps it on one line.
        return Base64.encodeToString((entityType + ":" + eventId).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The title of the event's launcher of that module type, or null; analytics keys are these titles. */
    public static String moduleTitle(String moduleType, String eventId) {
        // When no launcher matches, the record has no title and this returns null.
        return Database.selectFirstWithArgs("launchers", "moduletypeid = ? AND eventid = ?", new String[]{moduleType, eventId}).get("title");
    }

    public static String launcherTitle(String moduleType, String eventId) {
        return moduleTitle(moduleType, eventId);
    }

    public static String moduleName(String moduleType, String eventId) {
        return moduleTitle(moduleType, eventId);
    }

    /** True when the current event has the feature. */
    public static boolean isFeatureEnabled(String featureId) {
        // The current event id is read from the app table again on each call.
        return EventFeatures.hasFeature(Analytics.getInstance().getEventId(), featureId);
    }

    /** True when the current event has a launcher of the module type. */
    public static boolean isModuleActive(String moduleType) {
        return ModuleUtils.isModuleEnabled(Analytics.getInstance().getEventId(), moduleType);
    }
}
