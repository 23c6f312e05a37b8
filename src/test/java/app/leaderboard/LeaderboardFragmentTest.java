/*
 * Tests the leaderboard module, opened through launcher 10 of module type 104 in an app whose
 * loginmode is loginenabled. rank fills the server's registrant and leaderboard tables, open
 * launches the screen, and each test waits for the list adapter or the empty state before reading
 * the top-three header views and the rv_leader list. tearDown stops each test's server.
 */
package app.leaderboard;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.test18381.R;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import account.UserSession;
import eventserver.EventServer;
import resources.ResourceStrings;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardFragmentTest {

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.startServer();
        Harness.sql("INSERT INTO app (id, eventid, loginmode) VALUES ('1', '5', 'loginenabled')",
                "INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('10', '5', '104', 'Leaderboard')");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Attendees 1..count, attendee i with 1000 - 10 * i points, so rank i. */
    private void rank(int count) {
        for (int i = 1; i <= count; i++) {
            Map<String, String> registrant = new HashMap<>();
            registrant.put("id", String.valueOf(i));
            registrant.put("firstname", "First" + i);
            registrant.put("name", "Last" + i);
            server.data.insert("registrant", registrant);
            Map<String, String> points = new HashMap<>();
            points.put("eventid", "5");
            points.put("registrantid", String.valueOf(i));
            // Points fall by 10 per rank, so attendee 1 has 990 and attendee 30 has 700, and no
            // two attendees tie.
            points.put("points", String.valueOf(1000 - 10 * i));
            server.data.insert("leaderboard", points);
        }
    }

    private TCActivity open() {
        Intent intent = Harness.screen(ActivityLauncher.LAUNCHER_MODULE, "Leaderboard");
        intent.putExtra("launcherid", "10");
        return Harness.open(intent).get();
    }

    private static String text(TCActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(TCActivity activity) {
        return activity.findViewById(R.id.rv_leader);
    }

    @Test
    public void showsTheRankingAndOpensAnAttendee() {
        rank(30);
        ApiRecord user = new ApiRecord();
        user.values.put("id", "12");
        UserSession.signIn(Harness.context(), user);
        TCActivity activity = open();
        // The checks below run only after the list has an adapter.
        Harness.waitFor(() -> list(activity).getAdapter() != null);

        assertEquals("First1 Last1", text(activity, R.id.tv_name1));
        assertEquals("990pt", text(activity, R.id.tv_point1));
        assertEquals("First3 Last3", text(activity, R.id.tv_name3));
        // The first page holds ranks 1 to 25; the top three go to the header, leaving ranks 4 to
        // 25 as 22 list rows.
        assertEquals(22, list(activity).getAdapter().getItemCount());
        // the signed-in attendee (rank 12, the 9th row) is highlighted and scrolled to
        RecyclerView.ViewHolder own = list(activity).findViewHolderForAdapterPosition(8);
        assertEquals("12", ((TextView) own.itemView.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals(ResourceStrings.getColor("premiumCellBgColor"), ((ColorDrawable) own.itemView.getBackground()).getColor());

        // With login enabled and a user signed in, tapping a row opens that attendee's detail
        // screen with the row's registrant id.
        own.itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLauncher.ATTENDEE_DETAIL, started.getStringExtra(ActivityLauncher.EXTRA_SCREEN));
        assertEquals("12", started.getStringExtra("id"));
    }

    @Test
    public void aRowOpensNothingWhenLoginIsRequiredAndNobodyIsSignedIn() {
        rank(5);
        TCActivity activity = open();
        Harness.waitFor(() -> list(activity).getAdapter() != null);
        // Neither a list row nor the first header picture opens anything while nobody is signed
        // in.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.iv_profile_picture1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadingMoreAndRefreshingAskForTheComputedOffsets() {
        rank(60);
        TCActivity activity = open();
        Harness.waitFor(() -> list(activity).getAdapter() != null);
        RecyclerView list = list(activity);

        // a drag to the end of the list loads the page after the last entry (rank 25): the top three, then ranks 26..50
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 300, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 50, 150, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, 50, 0, 0));
        // After the drag, the loop scrolls 400 pixels at a time until the row count leaves 22,
        // giving up after 40 passes so a page that never loads cannot hang the test.
        for (int i = 0; i < 40 && list.getAdapter().getItemCount() == 22; i++) {
            list.scrollBy(0, 400);
            Harness.waitFor(() -> true);
        }
        // Ranks 26 to 50 make 25 rows, while the header keeps ranks 1 to 3.
        Harness.waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("First1 Last1", text(activity, R.id.tv_name1));
        assertEquals("First3 Last3", text(activity, R.id.tv_name3));

        // a refresh goes back 25 ranks from the first listed entry (rank 26): the top three, then ranks 4..26
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // The refresh is called directly on the first fragment, which must implement
        // OnRefreshListener; ranks 4 to 26 then make 23 rows, with ranks 1 to 3 back in the
        // header.
        Harness.waitFor(() -> list.getAdapter().getItemCount() == 23);
        assertEquals("First1 Last1", text(activity, R.id.tv_name1));
        assertEquals("First2 Last2", text(activity, R.id.tv_name2));
    }

    @Test
    public void fewerThanFourEntriesFillTheHeaderAndShowTheEmptyState() {
        // With two entries both go to the header and the list has nothing to show, so the empty
        // state with the instruction text replaces the leaderboard view.
        rank(2);
        TCActivity activity = open();
        Harness.waitFor(() -> activity.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        assertEquals("First2 Last2", text(activity, R.id.tv_name2));
        assertEquals(ResourceStrings.getString("leaderboard_label_instruction_text"), text(activity, R.id.tv_message));
        assertEquals(View.GONE, activity.findViewById(R.id.view_leader_board).getVisibility());
    }

    @Test
    public void noRankingShowsTheEmptyState() {
        // Without any leaderboard rows the empty state shows and the first header name stays
        // empty.
        TCActivity activity = open();
        Harness.waitFor(() -> activity.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        assertEquals("", text(activity, R.id.tv_name1));
    }
}
