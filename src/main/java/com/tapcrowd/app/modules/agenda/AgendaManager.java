package com.tapcrowd.app.modules.agenda;

import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

import database.Database;

/**
 * The event's agenda settings (table agendasettings, "1" = on) and the sessions already in my
 * agenda (a myagenda row holds the session's id).
 */
public final class AgendaManager {

    private static final AgendaManager INSTANCE = new AgendaManager();

    private AgendaManager() {
    }

    public static AgendaManager getInstance() {
        return INSTANCE;
    }

    /** True when the agenda is kept on this device (table myagenda) and not on the server. */
    public boolean isEnabled() {
        return setting("localagenda");
    }

    /** True when the event has the My Agenda module. */
    public boolean isMyAgendaEnabled() {
        return ModuleUtils.isModuleEnabled(Analytics.getInstance().getEventId(), "107");
    }

    public boolean isReadOnly() {
        return setting("readonly");
    }

    public boolean isAgendaLocked() {
        return setting("locked");
    }

    public boolean isRegistrationOpen() {
        return setting("registrationopen");
    }

    /** True when sessions whose times overlap may both be in my agenda. */
    public boolean isOverlapAllowed() {
        return setting("allowoverlap");
    }

    public boolean hasScheduleConflict(String date, String start, String end) {
        return !getConflictingSessions(date, start, end).isEmpty();
    }

    /**
     * The sessions in my agenda on the date whose times overlap start to end; times are "09:30" or
     * "09h30".
     */
    public List<ApiRecord> getConflictingSessions(String date, String start, String end) {
        List<ApiRecord> conflicts = new ArrayList<>();
        // Only sessions in myagenda whose date equals the given string exactly are checked; a
        // session already in my agenda also overlaps itself.
        for (ApiRecord session : Database.selectAll("sessions", "id IN (SELECT sessionid FROM myagenda) AND date", date)) {
            // Overlap is half-open: a session ending at 10:00 does not clash with one starting at
            // 10:00. Example: 09:00-10:00 against 09:30-11:00 gives 540 < 660 and 570 < 600, a
            // conflict.
            if (minutes(session.get("starttime")) < minutes(end) && minutes(start) < minutes(session.get("endtime"))) {
                conflicts.add(session);
            }
        }
        return conflicts;
    }

    private static int minutes(String time) {
        // "9h30" becomes "9:30" and gives 9 * 60 + 30 = 570; a time with no minute part throws.
        String[] parts = time.replace('h', ':').split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    private boolean setting(String column) {
        // Only the exact string "1" counts as on; null or any other value counts as off.
        return "1".equals(Database.querySingle("agendasettings", "eventid", Analytics.getInstance().getEventId()).get(column));
    }
}
