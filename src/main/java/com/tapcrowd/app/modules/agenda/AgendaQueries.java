package com.tapcrowd.app.modules.agenda;

import android.content.Context;

import com.tapcrowd.app.TCApplication;

/**
 * The agenda's SQL and the agenda screen's memory of the last session opened.
 */
public final class AgendaQueries {

    private AgendaQueries() {
    }

    /**
     * The top-level sessions (the clause "(sessions.parentid = 0 OR sessions.parentid IS NULL)",
     * which callers replace to narrow it) with: ismyagenda "1" when a myagenda row holds the session
     * else "0"; premium (not null for a premium session) and its extraline; speakernames; and
     * trackscolor, the colours of its tracks joined by commas. No ORDER BY, so callers may add one.
     */
    public static String getAgendaQuery() {
        // Callers narrow the query by replacing the exact parentid clause text, so it must stay
        // unchanged. The LEFT JOIN keeps sessions that have no premium row, with premium null.
        // group_concat gives null when a session has no speakers or tracks. Speaker names are
        // joined by ", ", track colours by "," with no space.
        return "SELECT sessions.*,"
                + " CASE WHEN EXISTS (SELECT 1 FROM myagenda WHERE myagenda.sessionid = sessions.id) THEN '1' ELSE '0' END AS ismyagenda,"
                + " premium.tableId AS premium, premium.extraline AS extraline,"
                + " (SELECT group_concat(speakers.firstname || ' ' || speakers.name, ', ') FROM speakers"
                + " INNER JOIN speaker_session ON speaker_session.speakerid = speakers.id WHERE speaker_session.sessionid = sessions.id) AS speakernames,"
                + " (SELECT group_concat(tracks.color) FROM tracks"
                + " INNER JOIN sessiontracks ON sessiontracks.trackid = tracks.id WHERE sessiontracks.sessionid = sessions.id) AS trackscolor"
                + " FROM sessions LEFT OUTER JOIN premium ON premium.tableId = sessions.id AND premium.tablename = 'session'"
                + " WHERE (sessions.parentid = 0 OR sessions.parentid IS NULL)";
    }

    /** Kept so the agenda list can bring the user back to that session. */
    public static void setLastOpenedSession(String sessionId) {
        // apply writes in the background; this needs TCApplication started, since getContext is
        // null before that.
        TCApplication.getContext().getSharedPreferences("agenda", Context.MODE_PRIVATE).edit()
                .putString("lastopenedsession", sessionId).apply();
    }
}
