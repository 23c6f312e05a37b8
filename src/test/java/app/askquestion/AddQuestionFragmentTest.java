/*
 * Tests the ask-a-question screen end to end: each test opens it in TCActivity, fills its fields,
 * taps menu item 9000 to send, and then checks either the question row the EventServer stored or
 * the snackbar text. setUp puts session 150 and its three speakers in the app database and event 5
 * on the server, and tearDown stops the server so each test gets its own. The helpers all read the
 * activity field that open sets, so open must come first in every test.
 */
package app.askquestion;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.test18381.R;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import account.UserSession;
import eventserver.EventServer;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Asking a speaker a question, through TCActivity and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddQuestionFragmentTest {

    private EventServer server;
    private TCActivity activity;

    @Before
    public void setUp() throws Exception {
        // Speaker 102 has allowQandA '0', unlike 100 and 101, and the picker test relies on it
        // being left out of the speaker list.
        Harness.sql("INSERT INTO sessions (id, eventid, name) VALUES ('150', '5', 'Keynote')",
                "INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('100', '5', 'Ada', 'Lovelace', '1')",
                "INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('101', '5', 'Alan', 'Turing', '1')",
                "INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('102', '5', 'No', 'Questions', '0')",
                "INSERT INTO speaker_session (speakerid, sessionid) VALUES ('100', '150'), ('101', '150'), ('102', '150')");
        server = Harness.startServer();
        // Sends for event 5 succeed while this row exists; serverErrorShowsItsTextAndScreenStays
        // removes it to get the server's error text.
        server.data.insert("events", Map.of("id", "5"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null speakerId leaves no speaker chosen, which the label shows as All speakers, while an
     * id preselects that speaker. The wait on the speaker label keeps a test from acting before
     * the screen has loaded its speakers.
     */
    private void open(boolean anonymous, String speakerId) {
        Intent intent = Harness.screen(ActivityLauncher.ASK_QUESTION, "Keynote");
        intent.putExtra("sessionid", "150");
        intent.putExtra("eventid", "5");
        intent.putExtra("anonymous", anonymous);
        intent.putExtra("speakerid", speakerId);
        activity = Harness.open(intent).get();
        Harness.waitFor(() -> text(R.id.tv_speaker_name).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The snackbar's text view only appears after the send has been answered, so the wait for it
     * comes before the read.
     */
    private String snackbar() {
        Harness.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * A successful send closes the screen, so isFinishing marks the end of the send; exactly one
     * stored row is then required, which also catches a question sent twice.
     */
    private Map<String, String> sentQuestion() {
        Harness.waitFor(() -> activity.isFinishing());
        List<Map<String, String>> questions = server.data.rows("questions");
        assertEquals(1, questions.size());
        return questions.get(0);
    }

    @Test
    public void guestAsksChosenSpeakerAndScreenCloses() {
        open(false, null);
        assertEquals("All speakers", text(R.id.tv_speaker_name));

        activity.findViewById(R.id.iv_arrow_down).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.recycle_view_speakers);
        // Three rows are expected: rows 1 and 2 are speakers 100 and 101 in that order, and
        // speaker 102, without Q&A, is absent.
        Harness.waitFor(() -> list.getChildCount() == 3);
        assertEquals("Alan Turing", ((TextView) list.getChildAt(2)).getText().toString());
        list.getChildAt(1).performClick();
        assertEquals("Ada Lovelace", text(R.id.tv_speaker_name));

        type(R.id.et_name_attendee, "Kim");
        type(R.id.et_company_attendee, "Acme");
        // The angle brackets reach the server escaped as HTML entities, as the description check
        // below shows.
        type(R.id.tv_question, "Why <now>?");
        shadowOf(activity).clickMenuItem(9000);

        Map<String, String> question = sentQuestion();
        assertEquals("100", question.get("speakerid"));
        assertEquals("150", question.get("sessionid"));
        assertEquals("Kim", question.get("askbyname"));
        assertEquals("Acme", question.get("askbycompany"));
        assertEquals("Why &lt;now&gt;?", question.get("description"));
        assertEquals("0", question.get("anonymous"));
    }

    @Test
    public void serverErrorShowsItsTextAndScreenStays() {
        // With event 5 gone the server refuses the send with the text Unknown event, and the
        // screen must stay open with nothing stored.
        server.data.rows("events").clear();
        open(false, null);
        type(R.id.et_name_attendee, "Kim");
        type(R.id.et_company_attendee, "Acme");
        type(R.id.tv_question, "Hello?");
        shadowOf(activity).clickMenuItem(9000);

        assertEquals("Unknown event", snackbar());
        assertFalse(activity.isFinishing());
        assertTrue(server.data.rows("questions").isEmpty());
    }

    @Test
    public void guestNeedsNameAndCompanyUnlessAnonymous() {
        // The anonymous extra alone does not tick the anonymous box, so an empty name and company
        // are still refused.
        open(true, null);
        type(R.id.tv_question, "Hello?");
        shadowOf(activity).clickMenuItem(9000);
        assertEquals("Please enter your name and company.", snackbar());
        // The refused form leaves loader 10001 uncreated, so no send was started.
        assertNull(activity.getSupportLoaderManager().getLoader(10001));

        // Ticking the box makes the name optional, so the same form is now sent, with anonymous 1
        // and neither a name nor a speaker.
        activity.findViewById(R.id.image_button_checked_anonymous).performClick();
        assertEquals("Name (optional)", text(R.id.tv_label_name));
        shadowOf(activity).clickMenuItem(9000);

        Map<String, String> question = sentQuestion();
        assertEquals("1", question.get("anonymous"));
        assertNull(question.get("askbyname"));
        assertNull(question.get("speakerid"));
    }

    @Test
    public void signedInAttendeeAsksGivenSpeakerAsRegistrant() {
        ApiRecord user = new ApiRecord();
        user.values.put("id", "7");
        user.values.put("firstname", "Grace");
        user.values.put("name", "Hopper");
        user.values.put("company", "Navy");
        // Signing in user 7 replaces the name and company inputs with the stored attendee details,
        // and the send then carries registrant 7 instead of a typed name.
        UserSession.signIn(Harness.context(), user);
        open(false, "101");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_attendee_detail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rel_attendee_data_input).getVisibility());
        assertEquals("Grace Hopper", text(R.id.tv_name_attendee));
        assertEquals("Alan Turing", text(R.id.tv_speaker_name));
        type(R.id.tv_question, "Hello?");
        shadowOf(activity).clickMenuItem(9000);

        Map<String, String> question = sentQuestion();
        assertEquals("7", question.get("registrant"));
        assertEquals("101", question.get("speakerid"));
        assertNull(question.get("askbyname"));
    }

    @Test
    public void aSecondQuestionScreenInTheActivityListsItsOwnSessionsSpeakers() {
        // Speaker 101 is the only speaker linked to session 151.
        Harness.sql("INSERT INTO speaker_session (speakerid, sessionid) VALUES ('101', '151')");
        open(false, null);
        // The second fragment gets the activity's own extras with only sessionid changed, so any
        // difference in its list can only come from the session.
        Bundle arguments = new Bundle(activity.getIntent().getExtras());
        arguments.putString("sessionid", "151");
        AddQuestionFragment second = new AddQuestionFragment();
        second.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, second).commitNow();
        // The label switching to speaker 101's name shows the fragment loaded session 151's
        // speakers rather than reusing those of session 150, whose label reads All speakers.
        Harness.waitFor(() -> ((TextView) second.getView().findViewById(R.id.tv_speaker_name)).getText().toString().equals("Alan Turing"));
    }

    @Test
    public void aSendAnsweredAfterTheScreenHasGoneReachesNoView() {
        open(false, null);
        type(R.id.et_name_attendee, "Kim");
        type(R.id.et_company_attendee, "Acme");
        type(R.id.tv_question, "Hello?");
        synchronized (server.data) { // the stand-in answers once the screen has been replaced
            shadowOf(activity).clickMenuItem(9000);
            activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).commitNow();
        }
        // The test ends once the question is stored and every loader has finished, so handling the
        // late reply must not fail although the fragment's view is gone.
        Harness.waitFor(() -> server.data.rows("questions").size() == 1 && !activity.getSupportLoaderManager().hasRunningLoaders());
    }
}
