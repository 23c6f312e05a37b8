package com.tapcrowd.app.modules.agenda;

import com.tapcrowd.app.modules.askaquestion.QuestionRequestObject;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import account.UserSession;
import database.Database;
import eventserver.EventServer;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AgendaServiceTest {

    private EventServer server;

    @Before
    public void sessionsWithCapacityAndASignedInUser() throws Exception {
        server = Harness.startServer();
        server.data.insert("sessions", Map.of("id", "420", "eventid", "5", "maximumcapacity", "2"));
        server.data.insert("sessions", Map.of("id", "421", "eventid", "5", "maximumcapacity", "1"));
        Harness.sql("INSERT INTO sessions (id, eventid, maximumcapacity) VALUES ('420', '5', '2'), ('421', '5', '1')");
        ApiRecord user = new ApiRecord();
        user.values.put("id", "430");
        UserSession.signIn(Harness.context(), user);
    }

    @Test
    public void addRemoveAndSyncKeepTheLocalAgendaAsTheServerHasIt() {
        ApiRecord added = run(100020, "420", null);
        assertEquals("420", added.get("id"));
        assertEquals("1", added.get("ismyagenda"));
        assertEquals(1, Database.count("myagenda", "registrantid = '430' AND sessionid", "420"));
        assertEquals(1, server.data.where("myagenda", "sessionid", "420").size());

        // removed to make room for 421, which the screen adds next
        ApiRecord removed = run(100021, "420", "421");
        assertEquals("0", removed.get("ismyagenda"));
        assertEquals("421", removed.get("sessionIdToAdd"));
        assertEquals(0, Database.count("myagenda", "sessionid", "420"));
        assertEquals(0, server.data.where("myagenda", "sessionid", "420").size());

        // elsewhere: the user adds 420 and another attendee takes 421's only place
        server.data.insert("myagenda", Map.of("eventid", "5", "sessionid", "420", "registrantid", "430"));
        server.data.insert("myagenda", Map.of("eventid", "5", "sessionid", "421", "registrantid", "499"));
        run(100032, null, null);
        assertEquals(1, Database.count("myagenda", "sessionid", "420"));
        assertEquals(0, Database.count("myagenda", "sessionid", "421"));
        assertEquals("1", Database.querySingle("sessions", "id", "421").get("isfull"));
    }

    @Test
    public void aFullSessionIsRefusedAndAFailedCallAnswersItsError() {
        server.data.insert("myagenda", Map.of("eventid", "5", "sessionid", "421", "registrantid", "499"));
        ApiRecord refused = run(100020, "421", null);
        assertTrue(refused.get("message").contains("maximum capacity"));
        assertNotNull(refused.get("errormessage"));
        assertEquals(0, Database.count("myagenda", "sessionid", "421"));
        assertEquals("1", Database.querySingle("sessions", "id", "421").get("isfull"));

        server.stop();
        ApiRecord failed = run(100020, "420", null);
        assertNull(failed.get("id"));
        assertNull(failed.get("message"));
        assertNotNull(failed.get("errormessage"));
    }

    private static ApiRecord run(int operation, String sessionId, String sessionToAdd) {
        List<ParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new ParcelableNameValuePair("eventid", "5"));
        if (sessionId != null) {
            parameters.add(new ParcelableNameValuePair("sessionid", sessionId));
        }
        QuestionRequestObject request = new QuestionRequestObject(parameters, false);
        request.setSpeakerId(sessionToAdd);
        return (ApiRecord) new AgendaService(Harness.context()).execute(new AsyncInputOperations(operation, request));
    }
}
