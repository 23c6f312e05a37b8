package mapping;

import app.floorplan.FloorPlanFragment;

import com.tapcrowd.app.utils.ApiRecord;

/**
 * An exhibitor's stand on the floor plan, labelled with its name.
 */
public class ExhibitorMarker extends Marker {

    public ExhibitorMarker(FloorPlanFragment fragment, ApiRecord exhibitor, String xKey, String yKey, float scale) {
        // The label comes from the exhibitor's name column.
        super(fragment, exhibitor, xKey, yKey, "name", scale);
    }
}
