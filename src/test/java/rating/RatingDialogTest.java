/*
 * Sends a session rating and review through RatingDialog, then reads them back through SessionApi
 * and the rating-only dialog. setUp seeds the server with the session and one earlier rating of 4
 * from another device, sets the test device's ANDROID_ID, and attaches a Screen fragment that
 * records the type handed back on an OK result. send fills the dialog's form by child position and
 * presses its positive button.
 */
package rating;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import eventserver.EventServer;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    /** Stands for the session screen: keeps the result the dialog hands it. */
    public static class Screen extends Fragment {
        String type;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Anything but RESULT_OK clears the type, so a refused rating leaves it null.
            type = resultCode == android.app.Activity.RESULT_OK ? data.getStringExtra("KEY_TYPE") : null;
        }
    }

    private FragmentActivity activity;
    private final Screen screen = new Screen();

    @Before
    public void sessionRatedOnceAndTheScreen() throws Exception {
        EventServer server = Harness.startServer();
        server.data.insert("sessions", Map.of("id", "460", "eventid", "5"));
        server.data.insert("ratings", Map.of("objecttype", "2", "objectid", "460", "deviceid", "device-a", "rating", "4"));
        // The device id the new rating should carry, distinct from the seeded rating's.
        Settings.Secure.putString(Harness.context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-t");
        activity = Harness.open(Harness.screen(ActivityLauncher.REQUEST_DETAIL, "")).get();
        // commitNow attaches the fragment before any dialog is shown, so it is there to receive
        // the result.
        activity.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
    }

    @Test
    public void aRatingAndAReviewAreSentCountedAndReported() {
        AlertDialog dialog = send("460", 2, "Clear and useful");
        Harness.waitFor(() -> screen.type != null);
        assertEquals("2", screen.type);
        assertFalse(dialog.isShowing());

        ApiRecord ratings = new SessionApi().getRatings(Harness.context(), "2", "460");
        // The seeded 4 and this 2 average to 3.0 over 2 ratings; the own rating is the one sent
        // from device-t.
        assertEquals("3.0", ratings.get("averagerating"));
        assertEquals("2", ratings.get("numberofrates"));
        assertEquals("2", ratings.get("ownrating"));
        assertEquals("device-t", ratings.get("deviceid"));
        ApiRecord reviews = new SessionApi().getReviews(Harness.context(), "2", "460");
        assertEquals("1", reviews.get("numberofreviews"));
        assertNotNull(reviews.get("reviewid"));

        // The rating-only dialog reads the same figures back, and the review shows as Anonymous
        // because send ticked that option.
        new RatingDialog().showRatingOnly(activity, "2", "460", "Workshop", true, true, "", "", "", true, true);
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        String shown = message(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains("3.0 of 5 by 2") && shown.contains("Your rating: 2") && shown.contains("Anonymous: Clear and useful"));
    }

    @Test
    public void aRefusedRatingShowsTheServersText() {
        // Session 469 has no server row, so the server refuses the rating and its text is shown in
        // a new dialog.
        AlertDialog dialog = send("469", 5, "");
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("This session can't be rated.", message(ShadowDialog.getLatestDialog()));
        assertNull(screen.type);
        // Nothing was stored, so getRatings has no record to give.
        assertNull(new SessionApi().getRatings(Harness.context(), "2", "469"));
    }

    /** Opens the dialog, gives the stars and the review (anonymous) and presses send. */
    private AlertDialog send(String sessionId, int stars, String review) {
        new RatingDialog().show(activity, "key", "2", sessionId, "", "Workshop", "", "", true, true, true, false, true, true, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Harness.waitFor(dialog::isShowing);
        // The form is the first child of the dialog's custom frame: rating bar, review field, then
        // the anonymous option at position 2.
        ViewGroup form = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((RatingBar) form.getChildAt(0)).setRating(stars);
        ((EditText) form.getChildAt(1)).setText(review);
        form.getChildAt(2).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
