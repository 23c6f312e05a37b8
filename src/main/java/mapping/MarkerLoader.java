/*
 * Queries the database for one map's placed exhibitors, its placed sessions and its routing points
 * that lead to other maps. It turns each row into a marker in image pixels and passes the whole
 * list to the callback once, on the loader thread. The receiver must therefore move to the main
 * thread before it touches views.
 */
package mapping;

import android.database.Cursor;

import com.tapcrowd.app.utils.ApiRecord;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;
import database.Database;

/**
 * Reads a map's markers off the main thread: its placed exhibitors and sessions, and its route
 * nodes to other maps. The callback runs on the loader's thread.
 */
public class MarkerLoader extends Thread {

    public interface Callback {
        void onMarkersLoaded(ArrayList<Marker> markers);
    }

    /** Points of the map joined by a path to a point of another map, with that map. */
    private static final String ROUTE_NODES = "SELECT DISTINCT p.x, p.y, q.mapid, map.title FROM indoor_routing_paths r"
            + " JOIN indoor_routing_points p ON p.id IN (r.startpointid, r.endpointid)"
            + " JOIN indoor_routing_points q ON q.id IN (r.startpointid, r.endpointid) AND q.id != p.id"
            + " LEFT JOIN map ON map.id = q.mapid WHERE r.eventid = ? AND p.mapid = ? AND q.mapid != p.mapid";

    private final FloorPlanFragment fragment;
    private final Callback callback;
    private final String mapId;
    private final String eventId;
    private final float scale;

    public MarkerLoader(FloorPlanFragment fragment, Callback callback, String mapId, String eventId, float scale) {
        this.fragment = fragment;
        this.callback = callback;
        this.mapId = mapId;
        this.eventId = eventId;
        this.scale = scale;
    }

    @Override
    public void run() {
        ArrayList<Marker> markers = new ArrayList<>();
        // The column text adds conditions, giving WHERE x1 != '0' AND y1 != '0' AND mapid = ?; a
        // null map id matches no rows.
        for (ApiRecord exhibitor : Database.selectAll("exhibitors", "x1 != '0' AND y1 != '0' AND mapid", mapId)) {
            markers.add(new ExhibitorMarker(fragment, exhibitor, "x1", "y1", scale));
        }
        for (ApiRecord session : Database.selectAll("sessions", "xpos != '0' AND ypos != '0' AND mapid", mapId)) {
            markers.add(new SessionMarker(fragment, session, "xpos", "ypos", scale));
        }
        // The routing query binds both ids directly, so it runs only when both are present.
        if (eventId != null && mapId != null) {
            try (Cursor cursor = Database.getReadableDb().rawQuery(ROUTE_NODES, new String[]{eventId, mapId})) {
                while (cursor.moveToNext()) {
                    // Map units are divided by the scale, so x 500 at scale 2 sits at 250. Columns
                    // 2 and 3 are the other map's id and title, and the title is null when no map
                    // row matches.
                    markers.add(new RouteNode(fragment, cursor.getFloat(0) / scale, cursor.getFloat(1) / scale, cursor.getString(2), cursor.getString(3), eventId));
                }
            }
        }
        callback.onMarkersLoaded(markers);
    }
}
