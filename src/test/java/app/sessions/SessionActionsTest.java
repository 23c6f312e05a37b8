/*
 * Tests the server-backed actions of the session detail screen. theStart starts the server, loads
 * stubs/event.sql and stubs/server.sql into it, copies the INSERT lines of event.sql into the app
 * database, signs in registrant 400 from that data and sets the device id to device-t. Each test
 * adjusts the data where needed, opens a session with open, acts on the screen and then checks the
 * server tables, the app database and the screen. star, message and press read the agenda icon's
 * label and the latest dialog.
 */
package app.sessions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aventri.test18381.R;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import account.UserSession;
import database.Database;
import eventserver.EventServer;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session screen's server-backed actions (the My Agenda star, registration, meeting answers and
 * ratings) through TCActivity, on the start's data (stubs/event.sql in the app's database, it and
 * stubs/server.sql in the stand-in), signed in as user 400.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionActionsTest {

    private EventServer server;
    private TCActivity activity;

    @Before
    public void theStart() throws Exception {
        server = Harness.startServer();
        server.load(Paths.get("stubs/event.sql")).load(Paths.get("stubs/server.sql"));
        // Only lines that start with INSERT are run, one line per statement, so the app database
        // gets the event rows but none of the file's other lines.
        for (String line : Files.readAllLines(Paths.get("stubs/event.sql"))) {
            if (line.startsWith("INSERT")) {
                Harness.sql(line);
            }
        }
        // The signed-in user is registrant 400's row read back from the app database, so it must
        // be among event.sql's inserts.
        UserSession.signIn(Harness.context(), Database.querySingle("registrant", "id", "400"));
        // This device id is what a local agenda row stores as registrantid and what a rating is
        // filed under, as later tests check.
        Settings.Secure.putString(Harness.context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-t");
    }

    /** The screen's agenda calls finish before the next test's database is there. */
    @After
    public void theEnd() {
        // activity stays null if the test opened no screen.
        if (activity != null) {
            Harness.waitFor(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        }
        server.stop();
    }

    @Test
    public void theStarAddsToTheRemoteAgendaAfterReplacingTheSessionAtThatTime() {
        // a session without registration has no places to run out of, whatever its capacity
        Harness.sql("UPDATE sessions SET maximumcapacity = '1' WHERE id = '402'");
        // The server gets the same capacity as the app database, so both sides see session 402
        // with one place, already taken by registrant 401.
        server.data.first("sessions", "id", "402").put("maximumcapacity", "1");
        server.data.insert("myagenda", Map.of("eventid", "5", "sessionid", "402", "registrantid", "401"));
        open("402", true);
        activity.findViewById(R.id.iv_agenda).performClick();
        // Registrant 400 already has another session at that time in the start data, so the star
        // first asks to replace it.
        assertEquals("You already have a session at this time. Remove it from your agenda?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        // the agenda that the server now keeps (400 out, 402 in) is the local one too
        Harness.waitFor(() -> star().equals("Remove from my agenda") && server.data.where("myagenda", "registrantid", "400").size() == 1
                && server.data.first("myagenda", "registrantid", "400").get("sessionid").equals("402")
                && "0".equals(Database.querySingle("sessions", "id", "402").get("isfull"))
                && Database.countTable("myagenda") == 1 && Database.count("myagenda", "sessionid", "402") == 1);

        // Leaving a screen opened from the agenda returns result code 6989 with AGENDA_KEY_STATUS
        // true.
        activity.onBackPressed();
        assertEquals(6989, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("AGENDA_KEY_STATUS", false));
    }

    @Test
    public void aSessionThatFilledUpIsRefusedWithTheServersMessage() {
        open("404", true);
        // The place is taken on the server only after the screen has loaded, so the screen still
        // offers registration and the server's refusal is what the test sees.
        server.data.insert("myagenda", Map.of("eventid", "5", "sessionid", "404", "registrantid", "401"));
        activity.findViewById(R.id.session_register_button).performClick();
        Harness.waitFor(() -> "This session has reached its maximum capacity.".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal marks the session full on the screen and in the app database, hides the
        // register button and stores no agenda row.
        assertEquals("Full", text(((ViewGroup) activity.findViewById(R.id.tag_container)).getChildAt(0)));
        assertEquals(View.GONE, activity.findViewById(R.id.session_register_button).getVisibility());
        assertEquals("1", Database.querySingle("sessions", "id", "404").get("isfull"));
        assertEquals(0, Database.count("myagenda", "sessionid", "404"));

        // a full session shows its label once, also after the agenda load binds it again
        open("401", true);
        // Waiting for every loader includes the agenda load, whose second binding must not add
        // another Full label.
        Harness.waitFor(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.tag_container)).getChildCount());
    }

    @Test
    public void aSessionMarkedFullStaysOutOfTheRemoteAgenda() {
        open("405", true);
        // The session is marked full only in the app database and only after opening, so the
        // star's check happens at the tap; it answers with a Full toast and the server gets no
        // row.
        Harness.sql("UPDATE sessions SET isfull = '1' WHERE id = '405'"); // as the data sync marks it
        activity.findViewById(R.id.iv_agenda).performClick();
        assertEquals("Full", ShadowToast.getTextOfLatestToast());
        Harness.waitFor(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        assertTrue(server.data.where("myagenda", "sessionid", "405").isEmpty());
    }

    @Test
    public void aLocalAgendaKeepsTheRowOnTheDeviceAndAReadOnlyAgendaRefuses() {
        // With a local agenda the row is stored on the device under device-t, nothing reaches the
        // server, and the result is still 6989 with the status extra.
        Harness.sql("UPDATE agendasettings SET localagenda = '1'");
        open("402", true);
        activity.findViewById(R.id.iv_agenda).performClick();
        assertEquals("device-t", Database.querySingle("myagenda", "sessionid", "402").get("registrantid"));
        assertEquals("Remove from my agenda", star());
        assertTrue(server.data.where("myagenda", "sessionid", "402").isEmpty());
        assertEquals(6989, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("AGENDA_KEY_STATUS", false));

        // With the agenda also read-only the star refuses with a toast, and the row from the first
        // half stays, so the tap removed nothing.
        Harness.sql("UPDATE agendasettings SET readonly = '1'");
        open("402", true);
        activity.findViewById(R.id.iv_agenda).performClick();
        assertEquals("Your agenda cannot be changed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Database.count("myagenda", "sessionid", "402"));
    }

    @Test
    public void registeringReachesTheServerAndReloadsTheScreenAndARefusalShowsItsText() {
        open("400", false);
        // Registering closes the screen and starts it again for session 400, with the meeting
        // confirmed both on the server and in the app database.
        activity.findViewById(R.id.session_register_button_prev).performClick();
        Harness.waitFor(activity::isFinishing);
        assertEquals("confirmed", server.data.first("persprog", "sessionid", "400").get("meetingstatus"));
        assertEquals("confirmed", Database.querySingle("persprog", "sessionid", "400").get("meetingstatus"));
        Intent reload = shadowOf(activity).getNextStartedActivity();
        assertEquals("400", reload.getStringExtra("id"));
        activity = Harness.open(reload).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.session_unregister_button_prev).getVisibility());

        open("404", false);
        // Registrant 401's row fills session 404, so registering is refused with the server's
        // message in a dialog whose positive button closes the screen.
        server.data.insert("myagenda", Map.of("eventid", "5", "sessionid", "404", "registrantid", "401"));
        activity.findViewById(R.id.session_register_button_prev).performClick();
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("This session has reached its maximum capacity.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        Harness.waitFor(activity::isFinishing);
    }

    @Test
    public void acceptingAnInvitationStoresItAndAnErrorOrADeclineDoNot() {
        open("403", false);
        // Decline opens the decline screen for session 403 with the session id.
        activity.findViewById(R.id.decline).performClick();
        Intent decline = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLauncher.REQUEST_DECLINE, decline.getStringExtra(ActivityLauncher.EXTRA_SCREEN));
        assertEquals("403", decline.getStringExtra("id"));

        Map<String, String> invitation = server.data.first("persprog", "attendeeid", "400");
        // Without registrant 400's invitation on the server, accepting shows the server's error
        // and keeps the accept and decline buttons.
        server.data.rows("persprog").remove(invitation);
        activity.findViewById(R.id.accept).performClick();
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("You have no invitation to this meeting.", message());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmationbuttons).getVisibility());

        // With the invitation back, accepting hides the buttons and stores confirmed on the server
        // and in the app database.
        server.data.insert("persprog", invitation);
        activity.findViewById(R.id.accept).performClick();
        Harness.waitFor(() -> activity.findViewById(R.id.confirmationbuttons).getVisibility() == View.GONE);
        assertEquals("confirmed", server.data.first("persprog", "attendeeid", "400").get("meetingstatus"));
        // The column argument carries a second condition, so the row read is attendee 400's for
        // session 403.
        assertEquals("confirmed", Database.querySingle("persprog", "attendeeid = '400' AND sessionid", "403").get("meetingstatus"));
    }

    @Test
    public void theRatingRowShowsTheServersStateAndTheDialogSendsARating() {
        open("402", false);
        TextView label = activity.findViewById(R.id.tv_rating_description);
        // The start data gives session 402 two ratings averaging 4.5 and none from this device.
        Harness.waitFor(() -> label.getText().toString().equals("2 ratings, you have not rated yet"));
        assertEquals("4.5", text(activity.findViewById(R.id.tv_rating_value)));
        RatingBar bar = activity.findViewById(R.id.rb_speaker);
        assertTrue(bar.getWidth() >= 4 * bar.getHeight()); // a bar that its fill can cross, not a square

        activity.findViewById(R.id.view_rating).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a form whose first child is the rating bar.
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((RatingBar) form.getChildAt(0)).setRating(3);
        press(DialogInterface.BUTTON_POSITIVE);
        // A rating of 3 added to two averaging 4.5 gives (2 × 4.5 + 3) / 3 = 4.0 over three
        // ratings.
        Harness.waitFor(() -> label.getText().toString().equals("3 ratings, you rated 3"));
        assertEquals("4.0", text(activity.findViewById(R.id.tv_rating_value)));
        // The new rating is stored on the server under the device id set in theStart.
        assertNotNull(server.data.first("ratings", "deviceid", "device-t"));
    }

    private void open(String sessionId, boolean fromAgenda) {
        // Opening from the agenda sets both isFromAgenda and isChildAgenda.
        Intent intent = Harness.screen(ActivityLauncher.REQUEST_DETAIL, "Session").putExtra("id", sessionId);
        if (fromAgenda) {
            intent.putExtra("isFromAgenda", true).putExtra("isChildAgenda", true);
        }
        activity = Harness.open(intent).get();
        // The wait passes when the loading indicator is gone or is not in the layout at all.
        Harness.waitFor(() -> activity.findViewById(R.id.pb_loading) == null || activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
    }

    private String star() {
        return activity.findViewById(R.id.iv_agenda).getContentDescription().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String message() {
        // The text is read from whichever dialog was shown last, so the step before must have
        // shown the alert in question.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return text(dialog.findViewById(android.R.id.message));
    }

    /** Presses a button of the dialog once its show listener has bound the buttons. */
    private static void press(int button) {
        Harness.waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }
}
