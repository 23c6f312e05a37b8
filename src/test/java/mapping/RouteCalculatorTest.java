/*
 * Checks RouteCalculator's route search over five points and five paths of map A. load runs
 * asynchronously, and setUp waits for both its callback and isReady before setting point 1 as the
 * start.
 */
package mapping;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Harness;

import static org.junit.Assert.assertEquals;

/** Routes over 1 -(300)- 2 -(160)- 3 -(340)- 4 and the longer 1 -(320)- 5 -(600)- 4 on map A. */
@RunWith(RobolectricTestRunner.class)
public class RouteCalculatorTest {

    private RouteCalculator calculator;

    @Before
    public void load() {
        // Path weights are straight-line distances between these points, e.g. 3 (400,300) to 4
        // (700,460) is sqrt(300² + 160²) = 340. Path 2 is stored from 3 to 2, so the route has to
        // use it backwards.
        Harness.sql("INSERT INTO indoor_routing_points (id, eventid, mapid, x, y) VALUES ('1', '5', 'A', '100', '140'), ('2', '5', 'A', '400', '140'),"
                        + " ('3', '5', 'A', '400', '300'), ('4', '5', 'A', '700', '460'), ('5', '5', 'A', '100', '460')",
                "INSERT INTO indoor_routing_paths (id, eventid, startpointid, endpointid) VALUES ('1', '5', '1', '2'), ('2', '5', '3', '2'),"
                        + " ('3', '5', '3', '4'), ('4', '5', '1', '5'), ('5', '5', '5', '4')");
        calculator = new RouteCalculator("A", "5");
        boolean[] told = {false};
        calculator.load(Robolectric.buildActivity(Activity.class).setup().get(), () -> told[0] = true);
        Harness.waitFor(() -> told[0] && calculator.isReady());
        calculator.setStart(new RouteCalculator.Waypoint("1", "A", "100", "140"));
    }

    private static List<String> ids(List<RouteCalculator.Waypoint> route) {
        List<String> ids = new ArrayList<>();
        for (RouteCalculator.Waypoint waypoint : route) {
            ids.add(waypoint.id + waypoint.mapId);
        }
        return ids;
    }

    @Test
    public void theShortestRouteIsTakenWhicheverWayAPathWasStored() {
        // 1-2-3-4 totals 300 + 160 + 340 = 800 against 320 + 600 = 920 for 1-5-4, so the shorter
        // route wins.
        assertEquals(Arrays.asList("1A", "2A", "3A", "4A"), ids(calculator.calculateRoute(new RouteCalculator.Waypoint("4", "A", "700", "460"))));
    }
}
