/*
 * Checks how AgendaManager finds agenda sessions that clash with a date and a time range, on
 * sessions and myagenda rows inserted per test. Only sessions held in myagenda count, and times
 * come both with a colon and with an h.
 */
package com.tapcrowd.app.modules.agenda;

import com.tapcrowd.app.utils.ApiRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgendaManagerTest {

    private final AgendaManager agenda = AgendaManager.getInstance();

    @Before
    public void eventData() {
        Harness.sql("INSERT INTO app (id, eventid) VALUES ('1', '5')");
    }

    @Test
    public void conflictsAreTheAgendasSessionsOfTheDateWhoseTimesOverlap() {
        // 410 and 411 (written with h) are on 10/06 and in the agenda, 412 is in the agenda on
        // another day, and 413 is on 10/06 but not in the agenda.
        Harness.sql("INSERT INTO sessions (id, eventid, date, starttime, endtime) VALUES ('410', '5', '10/06/2026', '09:00', '10:00')",
                "INSERT INTO sessions (id, eventid, date, starttime, endtime) VALUES ('411', '5', '10/06/2026', '11h00', '12h00')",
                "INSERT INTO sessions (id, eventid, date, starttime, endtime) VALUES ('412', '5', '11/06/2026', '09:00', '10:00')",
                "INSERT INTO sessions (id, eventid, date, starttime, endtime) VALUES ('413', '5', '10/06/2026', '10:00', '11:00')",
                "INSERT INTO myagenda (sessionid, eventid) VALUES ('410', '5'), ('411', '5'), ('412', '5')");

        // 09:30-10:30 overlaps only 410 (09:00-10:00); 413 also overlaps but is not in the agenda.
        List<ApiRecord> conflicts = agenda.getConflictingSessions("10/06/2026", "09:30", "10:30");
        assertEquals("410", conflicts.get(0).get("id"));
        assertEquals(1, conflicts.size());
        // 09h45-11h15 overlaps both 410 and 411, so h times work on both sides of the comparison.
        assertEquals(2, agenda.getConflictingSessions("10/06/2026", "09h45", "11h15").size());
        // as the agenda row's star passes them: "9h45" and "10h15" formatted
        assertTrue(agenda.hasScheduleConflict("10/06/2026", AgendaTimes.formatTime("9h45", "45"), AgendaTimes.formatTime("10h15", "15")));
        // sessions that only touch, another day, or a session not in the agenda (413) don't conflict
        assertFalse(agenda.hasScheduleConflict("10/06/2026", "10:00", "11:00"));
        assertFalse(agenda.hasScheduleConflict("12/06/2026", "09:00", "10:00"));
    }
}
