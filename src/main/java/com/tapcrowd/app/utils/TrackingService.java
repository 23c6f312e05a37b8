/*
 * Writes each tracking call as a debug log line under the "Tracking" tag, reached through one
 * shared instance.
 */
package com.tapcrowd.app.utils;

/**
 * Stand-in for the analytics service, which is outside this code: it logs each call.
 */
public final class TrackingService {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final TrackingService instance = new TrackingService();

    private TrackingService() {
    }

    public void trackAction(String action, String type, String id) {
        AppLog.logger.debug("Tracking", "action " + action + " " + type + " " + id);
    }

    /**
     * The value is appended after the id, separated by a space like the other parts.
     */
    public void trackAction(String action, String type, String id, String value) {
        AppLog.logger.debug("Tracking", "action " + action + " " + type + " " + id + " " + value);
    }

    public void trackView(String type, String id) {
        AppLog.logger.debug("Tracking", "view " + type + " " + id);
    }

    public void setProperty(String name, String value) {
        AppLog.logger.debug("Tracking", "property " + name + " " + value);
    }
}
