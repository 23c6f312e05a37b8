/*
 * Checks that AgendaService, run for a signed-in user against a stopped server, answers with an
 * ApiRecord that holds an errormessage and neither an id nor a message.
 */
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

import account.UserSession;
import eventserver.EventServer;
import testsupport.Harness;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AgendaServiceTest {

    private EventServer server;

    @Before
    public void aSignedInUser() throws Exception {
        server = Harness.startServer();
        ApiRecord user = new ApiRecord();
        user.values.put("id", "430");
        // A user with only an id is signed in before each test.
        UserSession.signIn(Harness.context(), user);
    }

    @Test
    public void aFailedCallAnswersItsError() {
        // Stopping the server before the call makes the request fail.
        server.stop();
        ApiRecord failed = run(100020, "420", null);
        assertNull(failed.get("id"));
        assertNull(failed.get("message"));
        assertNotNull(failed.get("errormessage"));
    }

    /**
     * Builds the call's input: eventid 5 always, sessionid only when given, and sessionToAdd set
     * as the request's speaker id; the operation code picks what AgendaService runs, and its
     * result is cast to ApiRecord.
     */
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
