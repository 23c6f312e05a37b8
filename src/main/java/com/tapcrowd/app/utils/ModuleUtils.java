package com.tapcrowd.app.utils;

import database.Database;

/**
 * The event's modules (table launchers) and their settings.
 */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    /** True when the event has a launcher of the module type. */
    public static boolean isModuleEnabled(String eventId, String moduleType) {
        return Database.selectFirstWithArgs("launchers", "moduletypeid = ? AND eventid = ?", new String[]{moduleType, eventId}).has("id");
    }
}
