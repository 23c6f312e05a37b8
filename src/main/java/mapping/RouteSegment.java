/*
 * Puts an arrow marker where a route leaves the shown map. Tapped, it opens the map screen for the
 * target map and passes the route's start and end ids. The constructor divides the given
 * coordinates by scale and labels the marker with the title of the target map's database row.
 * createView keeps the base marker view and only adds the click handling.
 */
package mapping;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.tapcrowd.app.utils.ActivityLauncher;

import app.floorplan.FloorPlanFragment;
import database.Database;

/**
 * The arrow where a route leaves the shown map: tapped, it opens the map the route goes on to
 * (or comes from), with the route's two ends.
 */
public class RouteSegment extends Marker {

    private final String targetMapId;
    private final String eventId;
    private final String startId;
    private final String endId;

    public RouteSegment(FloorPlanFragment fragment, String x, String y, float scale, String targetMapId, String eventId, String startId, String endId) {
        // Each coordinate(...) value is divided by scale, so 300 at scale 2 becomes 150.
        super(fragment, coordinate(x) / scale, coordinate(y) / scale, Database.querySingle("map", "id", targetMapId).get("title"));
        this.targetMapId = targetMapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    protected View createView(Context context, Bitmap bitmap) {
        View view = super.createView(context, bitmap);
        // Unlike a group-based node, the intent carries no group list, only the route's two ends,
        // and keeps the current selection.
        view.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            intent.putExtra("mapid", targetMapId);
            intent.putExtra("startId", startId);
            intent.putExtra("endId", endId);
            intent.putExtra("doNotRemoveSelection", true);
            ActivityLauncher.launch(fragment.getActivity(), intent, ActivityLauncher.MAP_SCREEN, label);
        });
        return view;
    }

    @Override
    protected float anchorY() {
        return 0.5f;
    }
}
