/*
 * Drives SessionRegistrationHelper against session 440, which has a capacity of 1 in both the
 * server's data and the local database, from a detail screen opened in setUp. Outcomes arrive
 * through two Handlers on the main looper that record into successes and errors, and send waits
 * until the number of outcomes grows past what it was before the call.
 */
package com.tapcrowd.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionRegistrationHelperTest {

    private EventServer server;
    private Activity activity;
    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Each success adds one entry; each error adds the text found under registrationErrorMessage
     * in the message's data.
     */
    private final Handler onSuccess = new Handler(Looper.getMainLooper(), message -> successes.add("ok"));
    private final Handler onError = new Handler(Looper.getMainLooper(), message -> errors.add(message.getData().getString("registrationErrorMessage")));

    @Before
    public void sessionWithOnePlace() throws Exception {
        server = Harness.startServer();
        server.data.insert("sessions", Map.of("id", "440", "eventid", "5", "maximumcapacity", "1"));
        // Local copy of the session, whose isfull the test reads back after unregistering.
        Harness.sql("INSERT INTO sessions (id, eventid, maximumcapacity) VALUES ('440', '5', '1')");
        activity = Harness.open(Harness.screen(ActivityLauncher.REQUEST_DETAIL, "")).get();
    }

    @Test
    public void unregisteringFreesThePlaceAndIsRefusedWithoutARegistration() {
        // With no signed-in user registering is not possible; signing in as 441 makes it possible.
        assertFalse(helper().canRegister());
        signIn("441");
        assertTrue(helper().canRegister());

        // Unregistering with no registration on record is answered through onError.
        send(false);
        assertEquals("You are not registered for this session.", errors.get(0));

        // The registration now exists on the server (myagenda and persprog) and in the local
        // persprog table.
        server.data.insert("myagenda", Map.of("eventid", "5", "sessionid", "440", "registrantid", "441"));
        server.data.insert("persprog", Map.of("sessionid", "440", "attendeeid", "441", "meetingstatus", "confirmed"));
        Harness.sql("INSERT INTO persprog (sessionid, attendeeid, meetingstatus) VALUES ('440', '441', 'confirmed')");
        send(false);
        assertEquals(1, successes.size());
        // Success removes the local persprog row, marks the session not full and removes both
        // server rows.
        assertEquals(0, Database.count("persprog", "sessionid", "440"));
        assertEquals("0", Database.querySingle("sessions", "id", "440").get("isfull"));
        assertTrue(server.data.where("persprog", "sessionid", "440").isEmpty() && server.data.where("myagenda", "sessionid", "440").isEmpty());
    }

    private SessionRegistrationHelper helper() {
        return new SessionRegistrationHelper(activity, new View(activity), SessionRegistrationHelper.Type.session, "440", "5");
    }

    private ProgressDialog send(boolean register) {
        // Outcomes are counted before the call, so the wait ends on this call's answer and not on
        // an earlier one.
        int answers = successes.size() + errors.size();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        if (register) {
            helper().register(new TextView(activity), onSuccess, onError, progress);
        } else {
            helper().unregister(new TextView(activity), onSuccess, onError, progress);
        }
        Harness.waitFor(() -> successes.size() + errors.size() > answers);
        return progress;
    }

    private static void signIn(String id) {
        ApiRecord user = new ApiRecord();
        user.values.put("id", id);
        user.values.put("attendeeid", id);
        UserSession.signIn(Harness.context(), user);
    }
}
