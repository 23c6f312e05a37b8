package mapping;

import android.content.Intent;

import com.tapcrowd.app.utils.ActivityLauncher;

import java.util.ArrayList;

import app.floorplan.FloorPlanFragment;

/**
 * A routing point of the shown map from which a path leads to another map (stairs, a door);
 * {@link #mapId} is that other map. Tapped, it opens that map with the selected groups.
 */
public class RouteNode extends Marker {

    public String mapId;
    private final String eventId;

    /**
     * x and y are used as given, with none of the division by a scale that RouteSegment applies.
     */
    public RouteNode(FloorPlanFragment fragment, float x, float y, String mapId, String mapTitle, String eventId) {
        super(fragment, x, y, mapTitle);
        this.mapId = mapId;
        this.eventId = eventId;
    }

    /** Opens the node's map, showing the groups (none when null). */
    public void setSelectedGroups(ArrayList<String> groups) {
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", mapId);
        // Without groups the "groupid" extra is left out entirely, so the opened map gets no
        // selection rather than an empty list.
        if (groups != null) {
            intent.putStringArrayListExtra("groupid", groups);
        }
        intent.putExtra("doNotRemoveSelection", true);
        // Opens the map at once. Calling this method is what taps a route node through.
        ActivityLauncher.launch(fragment.getActivity(), intent, ActivityLauncher.MAP_SCREEN, label);
    }
}
