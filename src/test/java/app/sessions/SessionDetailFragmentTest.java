/*
 * Drives the session detail screen through TCActivity. setUp starts an EventServer and seeds one
 * event with a parent session (300) that has speakers, images, a document, polls, chat and a
 * location, plus a child session (301) with one speaker; tearDown stops the server. Each test
 * opens the screen with open, finds views by their visible text with text, clicks through tap and
 * checks the started intent with assertScreen. The nested Calendar provider keeps exported events
 * in a static map that the calendar test clears, fills and reads back.
 */
package app.sessions;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aventri.test18381.R;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.views.Cell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

import account.UserSession;
import database.Database;
import eventserver.EventServer;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session detail screen (its content and the screens it opens, questions, polls, the chat badge,
 * the calendar, sharing and the agenda layout's star) through TCActivity, on rows the tests insert,
 * with the server stand-in serving the session's images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionDetailFragmentTest {

    /**
     * Column list shared by the session inserts. Each use appends one tuple of 18 values in this
     * exact column order, so a tuple with a value missing or moved breaks the insert or fills the
     * wrong column.
     */
    private static final String SESSION = "INSERT INTO sessions (id, eventid, name, description, date, startdate, enddate, starttime, endtime, parentid, locationname, xpos, mapid, url, imageurl, allowQandA, enablesessionchat, sessionChatConversationId) VALUES ";

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.startServer();
        // Session 300 is the rich case: two speakers, a second image in metavalues, a confbag
        // document, two visible polls and one hidden, and chat on through conversation 300 with 3
        // unread. Registrant 300 has a speaker role and is speaker 300 of this session, which the
        // question test signs in as.
        Harness.sql("INSERT INTO app (id, eventid) VALUES ('1', '5')",
                "INSERT INTO events (id, name, timezone, timeformat) VALUES ('5', 'Summit', 'Europe/Brussels', '24')",
                "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('1', '5', '10', 'Sessions'), ('2', '5', '102', 'Ask a question'), ('3', '5', '40', 'Speakers')",
                "INSERT INTO features (eventid, featureid) VALUES ('5', '101'), ('5', '105')",
                "INSERT INTO messagingsettings (eventid, enablechat) VALUES ('5', '1')",
                "INSERT INTO questionsettings (eventid, allowanonymous, displayquestions) VALUES ('5', '1', '0')",
                SESSION + "('300', '5', 'Building Event Apps', '<p>Programme <b>and</b> chat</p>', '12/03/2026', '2026-03-12 09:30:00', '2026-03-12 10:30:00', '09:30', '10:30', '0', 'Room A', '120', '200', 'https://www.example.org/s', 'images/session_300.png', '1', '1', '300')",
                SESSION + "('301', '5', 'Offline Sync', NULL, '12/03/2026', '2026-03-12 10:00:00', '2026-03-12 10:15:00', '10:00', '10:15', '300', NULL, NULL, NULL, NULL, NULL, '0', '0', NULL)",
                "INSERT INTO speakers (id, eventid, firstname, name, registrantid) VALUES ('300', '5', 'Sofie', 'Vermeulen', '300'), ('301', '5', 'Wim', 'Baert', NULL)",
                "INSERT INTO speaker_session (speakerid, sessionid) VALUES ('300', '300'), ('301', '300'), ('301', '301')",
                "INSERT INTO registrant (id, attendeeid, reg_roles) VALUES ('300', '300', 'speaker,attendee')",
                "INSERT INTO metavalues (parentType, parentId, type, value) VALUES ('session', '300', 'image', 'images/session_300_2.png')",
                "INSERT INTO confbag (itemtable, tableid, documentlink) VALUES ('session', '300', 'https://www.example.org/docs/programme.pdf')",
                "INSERT INTO votingpolls (id, eventid, sessionid, title, visible) VALUES ('1', '5', '300', 'Platform?', '1'), ('2', '5', '300', 'Demo?', '1'), ('3', '5', '300', 'Draft', '0')",
                "INSERT INTO conversation (id, eventid, unreadcount) VALUES ('300', '5', '3')");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds isFromAgenda only when asked, so the non-agenda case is the extra being absent rather
     * than false; get() hands back the created activity.
     */
    private static Activity open(String id, boolean fromAgenda) {
        Intent intent = Harness.screen(ActivityLauncher.REQUEST_DETAIL, "Session");
        intent.putExtra("id", id);
        if (fromAgenda) {
            intent.putExtra("isFromAgenda", true);
        }
        return Harness.open(intent).get();
    }

    /** The view under root whose text is the text, or null. */
    private static TextView text(View root, String text) {
        // Depth-first and pre-order: the root is checked before its children, and the first match
        // wins. The compare is exact, so a wanted text must include a trailing newline when the
        // view's text has one.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row that shows the text and gives the screen it started. */
    private static Intent tap(Activity activity, String text) {
        View view = text(activity.getWindow().getDecorView(), text);
        // Climbs from the label to the nearest ancestor with a click listener, since the listener
        // may sit on a container around the label rather than on the TextView itself; a text that
        // no view shows leaves view null and fails here.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Takes the next started intent off Robolectric's queue, or null when the click started
        // none; the calendar taps ignore it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * extras are key, value pairs read two at a time, so their count must be even. Each actual
     * extra goes through String.valueOf, so a boolean true matches "true" and a missing extra
     * matches "null".
     */
    private static void assertScreen(Intent started, String screen, String... extras) {
        assertEquals(screen, started.getStringExtra(ActivityLauncher.EXTRA_SCREEN));
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], String.valueOf(started.getExtras().get(extras[i])));
        }
    }

    @Test
    public void showsTheSessionAndOpensWhatItLinks() {
        Activity activity = open("300", false);
        View root = activity.getWindow().getDecorView();
        assertEquals("Building Event Apps", ((TextView) root.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) root.findViewById(R.id.date)).getText().toString().contains("2026"));
        // The 24 hour format and the event's Europe/Brussels zone give 09:30 - 10:30 followed by a
        // zone abbreviation, of which only the first two letters are checked.
        assertTrue(((TextView) root.findViewById(R.id.time)).getText().toString().startsWith("09:30 - 10:30 CE"));
        // The description is stored as HTML; the tags are gone from the shown text, which ends
        // with a newline.
        assertNotNull(text(root, "Programme and chat\n"));
        // Two pages: the session's imageurl and the extra image row from metavalues.
        assertEquals(2, ((ViewPager) root.findViewById(R.id.viewerpager)).getAdapter().getCount());
        assertNotNull(text(root, "programme.pdf"));
        // With two speakers the names share one row, and its tap opens the speaker list for the
        // session and event rather than one speaker.
        assertScreen(tap(activity, "Wim Baert, Sofie Vermeulen"), ActivityLauncher.SPEAKER_LIST, "sessionid", "300", "eventid", "5");
        assertScreen(tap(activity, "Website"), ActivityLauncher.WEB_PAGE, "url", "https://www.example.org/s");
        assertScreen(tap(activity, "Room A"), ActivityLauncher.FLOORPLAN, "eventid", "5", "mapid", "200", "sessionid", "300");
        assertScreen(tap(activity, "Offline Sync"), ActivityLauncher.REQUEST_DETAIL, "id", "301");
        // a document waits for the storage permissions, then opens
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(activity, "programme.pdf").getAction());
        // Delivers grants for both storage permissions under request code 80; the next started
        // intent then carries the document's link as its data.
        activity.onRequestPermissionsResult(80, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Uri.parse("https://www.example.org/docs/programme.pdf"), shadowOf(activity).getNextStartedActivity().getData());

        activity.onBackPressed();
        assertEquals(6989, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneSpeakerOpensTheSpeakerAndAnUnknownSessionGoesBack() {
        // Session 301 has one speaker, so its speaker row opens that speaker's detail directly; an
        // id with no session row finishes the screen at once.
        assertScreen(tap(open("301", false), "Wim Baert"), ActivityLauncher.SPEAKER_DETAIL, "id", "301");
        assertTrue(open("999", false).isFinishing());
    }

    @Test
    public void aLinkBackToTheModuleNamesTheSessionsLauncher() {
        Activity activity = Harness.open(Harness.screen(ActivityLauncher.REQUEST_DETAIL, "Session").putExtra("id", "300").putExtra("launcherid", "12")).get();
        // A result with code 415 for request 1 makes the screen finish with a linktomodule extra
        // built from the launcherid extra and the session id.
        shadowOf(activity).callOnActivityResult(1, 415, null);
        assertEquals("/launcherId:12/detailId:300", shadowOf(activity).getResultIntent().getStringExtra("linktomodule"));
    }

    @Test
    public void questionCellAsksAQuestionOrListsTheQuestionsForASpeakerOfTheSession() {
        // With nobody signed in the cell asks a question, and allowanonymous 1 in questionsettings
        // is passed on as anonymous true.
        assertScreen(tap(open("300", false), "Ask a question"), ActivityLauncher.ASK_QUESTION, "sessionid", "300", "eventid", "5", "anonymous", "true");

        // Signing in as the registrant who is a speaker of this session turns the same cell into
        // the questions list.
        UserSession.signIn(Harness.context(), Database.querySingle("registrant", "id", "300"));
        assertScreen(tap(open("300", false), "Questions"), ActivityLauncher.SPEAKER_QUESTIONS, "sessionid", "300", "sessionname", "Building Event Apps");
    }

    @Test
    public void pollsStripListsTheVisiblePolls() {
        View root = open("300", false).getWindow().getDecorView();
        assertNotNull(text(root, "Platform?"));
        assertNull(text(root, "Draft"));
    }

    @Test
    public void chatBadgeShowsTheUnreadCountAndFollowsTheRefreshBroadcast() {
        Activity activity = open("300", false);
        Cell chat = (Cell) text(activity.getWindow().getDecorView(), "Session Chat").getParent();
        assertEquals("3", chat.badgeView.getText().toString());

        Context context = Harness.context();
        // Each step sets the unread count and sends the refresh broadcast: 12 is shown as 9+, and
        // 0 hides the badge instead of showing a number.
        for (String[] step : new String[][]{{"12", "9+"}, {"0", null}}) {
            Harness.sql("UPDATE conversation SET unreadcount = '" + step[0] + "'");
            context.sendBroadcast(new Intent(context.getPackageName() + "ACTION_UPDATE_LAUNCHER"));
            Harness.waitFor(() -> true);
            if (step[1] != null) {
                assertEquals(step[1], chat.badgeView.getText().toString());
            } else {
                assertEquals(View.GONE, chat.badgeView.getVisibility());
            }
        }
        assertScreen(tap(activity, "Session Chat"), ActivityLauncher.CHAT, "id", "300");
    }

    /** The device calendar's stand-in: one calendar, events kept by id. */
    public static class Calendar extends ContentProvider {
        static final Map<Long, ContentValues> EVENTS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its arguments, answers one calendar with id 7, which the
            // export then uses as its calendar id.
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            calendars.addRow(new Object[]{7L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 41 and follow the map size, so after a delete empties the map the next
            // insert gets 41 again, which the re-add check relies on.
            long id = EVENTS.size() + 41;
            EVENTS.put(id, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return EVENTS.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void calendarCellAddsTheSessionAndRemovesItAgain() {
        // Registers the provider under the calendar authority so the screen's calendar calls reach
        // it.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        Calendar.EVENTS.clear();
        Activity activity = open("300", false);
        tap(activity, "Add to calendar");
        // Without WRITE_CALENDAR the tap only requests it, with code 82, and nothing is inserted.
        assertEquals(82, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Calendar.EVENTS.isEmpty());

        // The permission is granted on the application before the result is delivered, so a
        // permission check made while handling it passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        activity.onRequestPermissionsResult(82, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        ContentValues event = Calendar.EVENTS.get(41L);
        assertEquals("Building Event Apps", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Room A", event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        // The provider's id is kept on the session row, and removing the event sets it back to 0.
        assertEquals("41", Database.querySingle("sessions", "id", "300").get("exported_calendar_id"));

        tap(activity, "Remove from calendar");
        assertTrue(Calendar.EVENTS.isEmpty());
        assertEquals("0", Database.querySingle("sessions", "id", "300").get("exported_calendar_id"));
        tap(activity, "Add to calendar");
        assertEquals("41", Database.querySingle("sessions", "id", "300").get("exported_calendar_id"));
        assertNotNull(text(activity.getWindow().getDecorView(), "Remove from calendar"));
    }

    @Test
    public void shareOpensAChooserWithTheSessionsName() {
        Activity activity = open("300", false);
        // Clicking menu item 498 starts a chooser whose wrapped intent carries the session name as
        // its text.
        shadowOf(activity).clickMenuItem(498);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Building Event Apps", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void agendaLayoutStarShowsWhetherAMyAgendaRowHoldsTheSession() {
        shadowOf((ConnectivityManager) Harness.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The myagenda row is what the star reads; session 302 is a child of 300 marked as a
        // meeting.
        Harness.sql("INSERT INTO myagenda (sessionid, eventid) VALUES ('300', '5')",
                "INSERT INTO sessions (id, eventid, name, date, starttime, endtime, parentid, meeting) VALUES ('302', '5', 'Driver child meeting', '12/03/2026', '10:20', '10:40', '300', '1')");
        Activity activity = open("300", true);
        ImageView star = activity.findViewById(R.id.iv_agenda);
        assertEquals("Remove from my agenda", star.getContentDescription());
        // a sub-session row reads on one line
        assertEquals(1, text(activity.getWindow().getDecorView(), "Driver child meeting").getLineCount());

        Harness.sql("DELETE FROM myagenda");
        star = open("300", true).findViewById(R.id.iv_agenda);
        assertEquals("Add to my agenda", star.getContentDescription());
        // Without isFromAgenda the agenda star is not in the layout at all.
        assertNull(open("300", false).findViewById(R.id.iv_agenda));
    }
}
