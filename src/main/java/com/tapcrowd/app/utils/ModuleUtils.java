package com.tapcrowd.app.utils;

import database.Database;
import androidx.fragment.app.Fragment;

/**
 * The event's modules (table launchers) and their settings.
 */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    /** True when the event has a launcher of the module type. */
    public static boolean isModuleEnabled(String eventId, String moduleType) {
        // Enabled means a launcher row with an id for both this module type and this event.
        return Database.selectFirstWithArgs("launchers", "moduletypeid = ? AND eventid = ?", new String[]{moduleType, eventId}).has("id");
    }

    /**
     * The launcher of a module type of the current event (its settings), or the launcher of that
     * id when one is given; kind is the module's screen ("detail", "list"), whose launcher is the
     * module's. An empty record when the event has none.
     */
    public static ApiRecord getSetting(String moduleType, String kind, String launcherId) {
        // A given launcherId wins, and moduleType is then ignored.
        if (launcherId != null) {
            return Database.querySingle("launchers", "id", launcherId);
        }
        // String.valueOf turns a missing event id into "null", so the query finds nothing instead
        // of receiving a null argument.
        return Database.selectFirstWithArgs("launchers", "moduletypeid = ? AND eventid = ?", new String[]{moduleType, String.valueOf(Analytics.getInstance().getEventId())});
    }

    /** Gives the fragment its module's launcher id (argument "launcherid") when it was opened without one. */
    public static void applySetting(Fragment fragment, ApiRecord launcher) {
        // The fragment must have an arguments bundle; a launcherid that is already there is never
        // overwritten.
        if (launcher.has("id") && !fragment.getArguments().containsKey("launcherid")) {
            fragment.getArguments().putString("launcherid", launcher.get("id"));
        }
    }
}
