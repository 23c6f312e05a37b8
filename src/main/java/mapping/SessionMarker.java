package mapping;

import app.floorplan.FloorPlanFragment;

import com.tapcrowd.app.utils.ApiRecord;

/**
 * A session's room on the floor plan, labelled with the session's name.
 */
public class SessionMarker extends Marker {

    /**
     * The label comes from the record's "name"; xKey and yKey name its coordinate fields.
     */
    public SessionMarker(FloorPlanFragment fragment, ApiRecord session, String xKey, String yKey, float scale) {
        super(fragment, session, xKey, yKey, "name", scale);
    }
}
