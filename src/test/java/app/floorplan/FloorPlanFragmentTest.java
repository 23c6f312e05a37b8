/*
 * Tests the floor plan screen in TCActivity with native graphics, so drawn route pixels can be
 * read back. data seeds the app database with a hall (map 200) and an upper floor (201, a child of
 * 200), four exhibitors, two categories under group 10 and a routing graph, then starts the
 * server. open launches the screen and waits for its image; onScreen turns map units into view
 * pixels through the image matrix; labels reads one container's marker views by the Marker type in
 * their tags; pick answers the location picker with an exhibitor id.
 */
package app.floorplan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aventri.test18381.R;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.views.imageviewtouch.ImageViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eventserver.EventServer;
import mapping.ExhibitorMarker;
import mapping.GroupMarker;
import mapping.Marker;
import mapping.RouteSegment;
import resources.ResourceStrings;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floor plan through TCActivity: an exhibitor marked on the map, routes between picked
 * exhibitors and category filters, on a hall (map 200, image 400x300 for 800x600 map units) and an
 * upper floor (201).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorPlanFragmentTest {

    private EventServer server;
    private TCActivity activity;

    @Before
    public void data() throws Exception {
        // Routing points 1 to 4 form a chain on the hall, from (100,140) through (400,140) and
        // (400,300) to (700,460); point 3 also links to point 5 on the upper floor, and point 6 at
        // (700,60), beside exhibitor 4, is on no path. The route test depends on this: exhibitor 1
        // to 2 runs along the chain, 1 to 3 changes floor, and 1 to 4 fails. The mapv2 row adds a
        // second hall image for zoom level 250.
        Harness.sql("INSERT INTO map (id, eventid, parentId, title, imageurl, width, height) VALUES"
                        + " ('200', '5', '0', 'Hall', 'images/floorplan_hall.png', '800', '600'), ('201', '5', '200', 'Upper', 'images/floorplan_upper.png', '800', '600')",
                "INSERT INTO mapv2 (mapid, zoomlevel, imageurl) VALUES ('200', '250', 'images/floorplan_hall_250.png')",
                "INSERT INTO exhibitors (id, eventid, name, mapid, x1, y1) VALUES ('1', '5', 'Acme', '200', '100', '100'),"
                        + " ('2', '5', 'Blue', '200', '700', '500'), ('3', '5', 'Cobalt', '201', '400', '260'), ('4', '5', 'Delta', '200', '700', '100')",
                "INSERT INTO groups (id, eventid, parentid, name) VALUES ('10', '5', '0', 'exhibitorcategories'), ('11', '5', '10', 'Robotics'), ('12', '5', '10', 'Food')",
                "INSERT INTO groupitems (groupid, itemid, itemtable) VALUES ('11', '1', 'exhibitor'), ('11', '3', 'exhibitor'), ('12', '2', 'exhibitor')",
                "INSERT INTO indoor_routing_points (id, eventid, mapid, x, y) VALUES ('1', '5', '200', '100', '140'), ('2', '5', '200', '400', '140'),"
                        + " ('3', '5', '200', '400', '300'), ('4', '5', '200', '700', '460'), ('5', '5', '201', '400', '300'), ('6', '5', '200', '700', '60')",
                "INSERT INTO indoor_routing_paths (id, eventid, startpointid, endpointid) VALUES ('1', '5', '1', '2'), ('2', '5', '2', '3'), ('3', '5', '3', '4'), ('4', '5', '3', '5')");
        server = Harness.startServer();
    }

    /**
     * Extras come as key, value pairs on top of eventid 5; an odd count would throw at extras[i +
     * 1].
     */
    private ActivityController<TCActivity> open(String... extras) {
        Intent intent = Harness.screen(ActivityLauncher.FLOORPLAN, "Floor plan").putExtra("eventid", "5");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(intent);
    }

    private ActivityController<TCActivity> open(Intent intent) {
        ActivityController<TCActivity> controller;
        synchronized (server.data) { // the image arrives after the first frame, as over a network
            controller = Harness.open(intent);
        }
        activity = controller.get();
        // Waiting for a drawable makes every test start with the plan image shown.
        Harness.waitFor(() -> floorPlan().getDrawable() != null);
        return controller;
    }

    private ImageViewTouch floorPlan() {
        return activity.findViewById(R.id.floorplan);
    }

    /** The screen point of map units x, y (the image scale is 2). */
    private float[] onScreen(float x, float y) {
        // For exhibitor 2 at (700, 500) the image point is (350, 250), which the view's matrix
        // then scales and shifts into view pixels.
        float[] point = {x / 2, y / 2};
        floorPlan().getImageViewMatrix().mapPoints(point);
        return point;
    }

    /** The labels of the container's markers of the type: their text, else their description. */
    private List<String> labels(int container, Class<? extends Marker> type) {
        List<String> labels = new ArrayList<>();
        ViewGroup group = activity.findViewById(container);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child of the container is cast to TextView, so a container holding any other
            // view type would fail here.
            TextView child = (TextView) group.getChildAt(i);
            // Marker.class matches every marker subtype, while a narrower type such as
            // ExhibitorMarker skips the other markers in the same container.
            if (type.isInstance(child.getTag())) {
                labels.add(String.valueOf(child.getText().length() > 0 ? child.getText() : child.getContentDescription()));
            }
        }
        return labels;
    }

    private void pick(int button, String exhibitorId) {
        // The button must start the location picker for a result; the injected result hands back
        // the chosen exhibitor as the id extra.
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityLauncher.LOCATION_PICKER, picker.intent.getStringExtra(ActivityLauncher.EXTRA_SCREEN));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("id", exhibitorId));
    }

    @Test
    public void theMapMarksAndCentresTheExhibitorSelectsTheTappedMarkerAndSwapsImagesWithTheZoom() {
        open("exhibitorid", "2");
        ImageViewTouch view = floorPlan();
        assertEquals(Arrays.asList("Blue"), labels(R.id.markerscontainer, ExhibitorMarker.class));
        // The plan pans until exhibitor 2 sits within one pixel of the view's centre on both axes.
        Harness.waitFor(() -> Math.abs(onScreen(700, 500)[0] - view.getWidth() / 2f) < 1 && Math.abs(onScreen(700, 500)[1] - view.getHeight() / 2f) < 1);

        float[] acme = onScreen(100, 100);
        // The tap, 3 pixels off exhibitor 1's point, is repeated inside the wait until the
        // selected marker is exhibitor 1, so a tap arriving before the markers are ready does not
        // fail the test.
        Harness.waitFor(() -> {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, acme[0] + 3, acme[1] + 3, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, acme[0] + 3, acme[1] + 3, 0));
            return labels(R.id.markerscontainer, ExhibitorMarker.class).equals(Arrays.asList("Acme"));
        });

        // Zooming to 3 makes the screen swap in the 800-pixel-wide image from the mapv2 row, and
        // the zoom must stay at 3 across the swap.
        view.zoomTo(3, 0, 0);
        Harness.waitFor(() -> ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 800);
        assertEquals(3, view.getZoom(), 0.01);
    }

    @Test
    public void pickedExhibitorsAreRoutedWithPinsAcrossMapsOrGiveTheMessage() {
        open();
        pick(R.id.from, "1");
        pick(R.id.to, "2");
        activity.findViewById(R.id.navigate).performClick();
        // Route pins go into two containers: routeacontainer for the start, exhibitor 1, and
        // routebcontainer for the end, exhibitor 2.
        assertEquals(Arrays.asList("Acme"), labels(R.id.routeacontainer, Marker.class));
        assertEquals(Arrays.asList("Blue"), labels(R.id.routebcontainer, Marker.class));
        View path = activity.findViewById(R.id.pathdrawer);
        // The path view is drawn into a bitmap of its own size so that its pixels can be checked
        // at the points onScreen gives.
        Bitmap drawn = Bitmap.createBitmap(path.getWidth(), path.getHeight(), Bitmap.Config.ARGB_8888);
        path.draw(new Canvas(drawn));
        float[] corner = onScreen(400, 140);
        float[] detour = onScreen(100, 460);
        // Routing point 2 at (400,140) is a corner of the route and must carry the overlay colour,
        // while (100,460) lies on no path and must stay fully transparent.
        assertEquals(ResourceStrings.getColor("actionImageOverlayColor"), drawn.getPixel((int) corner[0], (int) corner[1]));
        assertEquals(0, drawn.getPixel((int) detour[0], (int) detour[1]));

        // Exhibitor 3 is on map 201, so the end container holds a route segment labelled with that
        // map's title, and tapping it opens the floor plan for map 201 with endId 3.
        pick(R.id.to, "3");
        activity.findViewById(R.id.navigate).performClick();
        assertEquals(Arrays.asList("Upper"), labels(R.id.routebcontainer, RouteSegment.class));
        ((ViewGroup) activity.findViewById(R.id.routebcontainer)).getChildAt(0).performClick();
        Intent upper = shadowOf(activity).getNextStartedActivity();
        assertEquals("201", upper.getStringExtra("mapid"));
        assertEquals("3", upper.getStringExtra("endId"));

        // The route to exhibitor 4 cannot be calculated, and Navigate must answer with the message
        // dialog instead of drawing.
        pick(R.id.to, "4");
        activity.findViewById(R.id.navigate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The route could not be calculated.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // a cleared end is no end: Navigate gives the message and draws no route
        pick(R.id.to, "2");
        activity.findViewById(R.id.clearStart).performClick();
        activity.findViewById(R.id.navigate).performClick();
        // A new dialog, not the earlier one, shows Navigate answered with the message again, and
        // the start container stays empty.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.routeacontainer)).getChildCount());
        pick(R.id.from, "1");
        activity.findViewById(R.id.clearEnd).performClick();
        // The current dialog is captured before Navigate so that the next assertion proves a fresh
        // one appeared.
        dialog = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.navigate).performClick();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.routebcontainer)).getChildCount());
    }

    @Test
    public void groupsShowTheirMarkersAndCountsUntilTheFilterIsCleared() {
        Intent intent = Harness.screen(ActivityLauncher.FLOORPLAN, "Floor plan").putExtra("eventid", "5")
                .putStringArrayListExtra("groupid", new ArrayList<>(Arrays.asList("11")));
        ActivityController<TCActivity> controller = open(intent);
        // Category 11 holds exhibitor 1 on the hall and exhibitor 3 upstairs; the hall shows a
        // group marker labelled 1 and exhibitor 1's marker.
        Harness.waitFor(() -> labels(R.id.groupcontainer, GroupMarker.class).contains("1"));
        assertTrue(labels(R.id.groupcontainer, Marker.class).contains("Acme"));

        // Writing ,group:12 to the multiplechoice preferences changes the selection outside the
        // screen; the pause and resume make the screen read it again and reload its image.
        activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).edit().putString("selecteditems", ",group:12").commit();
        Drawable paused = floorPlan().getDrawable();
        controller.pause().resume();
        Harness.waitFor(() -> floorPlan().getDrawable() != paused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(floorPlan().getDrawable()); // a resume within the second keeps the image
        // Category 12 holds only exhibitor 2, whose marker now replaces those of category 11, and
        // the clear filter button is shown.
        assertEquals(Arrays.asList("Blue"), labels(R.id.groupcontainer, Marker.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clearFilter).getVisibility());

        // Clearing empties the stored selection and opens the selection screen for a result with
        // request code 103; after the next resume no group markers remain.
        activity.findViewById(R.id.clearFilter).performClick();
        assertEquals("", activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", null));
        ShadowActivity.IntentForResult selection = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityLauncher.SELECTION, selection.intent.getStringExtra(ActivityLauncher.EXTRA_SCREEN));
        assertEquals(103, selection.requestCode);
        controller.pause().resume();
        assertTrue(labels(R.id.groupcontainer, Marker.class).isEmpty());

        // Search opens the category list for group 10, the parent of both categories.
        activity.findViewById(R.id.openSearch).performClick();
        Intent categories = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLauncher.CATEGORY_LIST, categories.getStringExtra(ActivityLauncher.EXTRA_SCREEN));
        assertEquals("10", categories.getStringExtra("typeid"));
    }
}
