package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tapcrowd.app.utils.ViewUtils;

import java.util.List;

import mapping.RouteCalculator;
import resources.ResourceStrings;

/**
 * Draws the part of a route that lies on the shown map, over the map image: the waypoints' map
 * units divided by the initial image scale give image pixels, which the image matrix places.
 */
public class PathDrawer extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<RouteCalculator.Waypoint> route;
    private String mapId;
    private Matrix matrix;
    /**
     * Coordinates are divided by initScale, so it must not be 0. Until it is set, map units are
     * treated as image pixels.
     */
    private float initScale = 1;

    public PathDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ViewUtils.dpToPx(4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(ResourceStrings.getColor("actionImageOverlayColor"));
    }

    /** The route to draw, of which the waypoints on mapId are drawn; null clears it. */
    public void setRoute(List<RouteCalculator.Waypoint> route, String mapId) {
        this.route = route;
        this.mapId = mapId;
        invalidate();
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        invalidate();
    }

    public void setinitScale(float initScale) {
        this.initScale = initScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (route == null) {
            return;
        }
        Path path = new Path();
        boolean onMap = false;
        for (RouteCalculator.Waypoint waypoint : route) {
            // A waypoint on another map breaks the line. The next point on this map starts a new
            // segment, so no line crosses the gap.
            if (!waypoint.mapId.equals(mapId)) {
                onMap = false;
                continue;
            }
            // Here x "300" with initScale 2 gives image pixel 150. A value that is not a number
            // throws NumberFormatException.
            float[] point = {Float.parseFloat(waypoint.x) / initScale, Float.parseFloat(waypoint.y) / initScale};
            // Without a matrix, image pixels are drawn as view pixels.
            if (matrix != null) {
                matrix.mapPoints(point);
            }
            if (onMap) {
                path.lineTo(point[0], point[1]);
            } else {
                path.moveTo(point[0], point[1]);
            }
            onMap = true;
        }
        // The path is rebuilt on every draw, so a new matrix or scale takes effect on the next
        // invalidate.
        canvas.drawPath(path, paint);
    }
}
