package mapping;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import database.Database;

/**
 * Indoor routes: the event's routing points (indoor_routing_points) joined by its paths
 * (indoor_routing_paths, walkable both ways), on every map of the event, so that a route may go
 * from one map to another where a path joins them. A path is as long as the straight line between
 * its points (the maps of one venue share their coordinates). The route is the shortest one.
 */
public class RouteCalculator {

    public interface Listener {
        void onRouteReady();
    }

    /** A routing point: its id, map and coordinates (map units). */
    public static class Waypoint {
        public final String id;
        public final String mapId;
        public final String x;
        public final String y;

        public Waypoint(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = x;
            this.y = y;
        }
    }

    private final String eventId;
    private final Map<String, Waypoint> points = new HashMap<>();
    private final Map<String, List<Waypoint>> paths = new HashMap<>();
    private volatile boolean ready;
    private Waypoint start;

    /**
     * @param mapId the map shown; routes are computed over all the event's maps
     */
    public RouteCalculator(String mapId, String eventId) {
        this.eventId = eventId;
    }

    /** Reads the routing data off the main thread, then tells the listener on the main thread. */
    public void load(Activity activity, Listener listener) {
        new Thread(() -> {
            read();
            // ready is volatile and set only after read, so a thread that sees it true also sees
            // the filled maps. calculateRoute is meant to run only after that.
            ready = true;
            activity.runOnUiThread(listener::onRouteReady);
        }).start();
    }

    private void read() {
        SQLiteDatabase db = Database.getReadableDb();
        String[] args = {String.valueOf(eventId)};
        try (Cursor cursor = db.rawQuery("SELECT id, mapid, x, y FROM indoor_routing_points WHERE eventid = ?", args)) {
            while (cursor.moveToNext()) {
                points.put(cursor.getString(0), new Waypoint(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT startpointid, endpointid FROM indoor_routing_paths WHERE eventid = ?", args)) {
            while (cursor.moveToNext()) {
                Waypoint a = points.get(cursor.getString(0));
                Waypoint b = points.get(cursor.getString(1));
                // A path with an endpoint outside the event's points is skipped. The others are
                // stored in both directions, as paths are walkable both ways.
                if (a != null && b != null) {
                    paths.computeIfAbsent(a.id, k -> new ArrayList<>()).add(b);
                    paths.computeIfAbsent(b.id, k -> new ArrayList<>()).add(a);
                }
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setStart(Waypoint start) {
        this.start = start;
    }

    /** The shortest route from the start to the end, both included; null when no path joins them. */
    public List<Waypoint> calculateRoute(Waypoint end) {
        // The ids are looked up, so the stored waypoint instances are used even if the caller
        // built its own.
        if (start == null || end == null || !points.containsKey(start.id) || !points.containsKey(end.id)) {
            return null;
        }
        Map<String, Double> distances = new HashMap<>();
        Map<String, Waypoint> previous = new HashMap<>();
        // The queue orders by the current distances, which change while points wait in it.
        PriorityQueue<Waypoint> queue = new PriorityQueue<>(Comparator.comparingDouble(p -> distances.get(p.id)));
        distances.put(start.id, 0d);
        queue.add(points.get(start.id));
        while (!queue.isEmpty()) {
            Waypoint point = queue.poll();
            // Path lengths are never negative, so the end's first poll already has its shortest
            // distance.
            if (point.id.equals(end.id)) {
                break;
            }
            for (Waypoint next : paths.getOrDefault(point.id, Collections.emptyList())) {
                double distance = distances.get(point.id) + length(point, next);
                if (distance < distances.getOrDefault(next.id, Double.MAX_VALUE)) {
                    // A PriorityQueue does not reorder an element whose key changes, so the point
                    // is removed before its distance drops and added back after.
                    queue.remove(next);
                    distances.put(next.id, distance);
                    previous.put(next.id, point);
                    queue.add(next);
                }
            }
        }
        if (!distances.containsKey(end.id)) {
            return null;
        }
        LinkedList<Waypoint> route = new LinkedList<>();
        // The start has no previous point, so the walk stops there. When start equals end, the
        // route is that one point.
        for (Waypoint point = points.get(end.id); point != null; point = previous.get(point.id)) {
            route.addFirst(point);
        }
        return new ArrayList<>(route);
    }

    private static double length(Waypoint a, Waypoint b) {
        // Missing coordinates count as 0. Points (0, 0) and (3, 4) are 5 apart.
        return Math.hypot(Marker.coordinate(a.x) - Marker.coordinate(b.x), Marker.coordinate(a.y) - Marker.coordinate(b.y));
    }
}
