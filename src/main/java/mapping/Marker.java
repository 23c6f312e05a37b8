package mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.floorplan.FloorPlanFragment;

import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.StringUtils;

import resources.ResourceStrings;

/**
 * A point on the floor plan. Its place on the map image is the record's coordinates (map units)
 * divided by the image scale. Added to a container, its view carries the marker as its tag and
 * follows the image matrix; a selected marker shows its label above its pin.
 */
public class Marker {

    public float x;
    public float y;
    protected final FloorPlanFragment fragment;
    protected final String label;
    private boolean selected;
    private View view;

    public Marker(FloorPlanFragment fragment, ApiRecord record, String xKey, String yKey, String labelKey, float scale) {
        // Dividing by scale turns map units into image pixels.
        this(fragment, coordinate(record.get(xKey)) / scale, coordinate(record.get(yKey)) / scale, record.get(labelKey));
    }

    protected Marker(FloorPlanFragment fragment, float x, float y, String label) {
        this.fragment = fragment;
        this.x = x;
        this.y = y;
        this.label = label;
    }

    /** A coordinate of the data; a missing one is 0, as the data marks "not placed". */
    static float coordinate(String value) {
        // A value that is not a number throws NumberFormatException.
        return StringUtils.isEmpty(value) ? 0 : Float.parseFloat(value);
    }

    /** Distance to a point of the map image, in image pixels. */
    public float distanceTo(float px, float py) {
        return (float) Math.hypot(x - px, y - py);
    }

    /**
     * This takes effect only if called before addTo, because createView reads the flag once.
     */
    public void select() {
        selected = true;
    }

    /** Lets go of the marker's view, which its container drops. */
    public void release() {
        view = null;
    }

    public void addTo(ViewGroup container, Bitmap bitmap, Matrix matrix) {
        view = createView(container.getContext(), bitmap);
        view.setTag(this);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view is measured here because updateMatrix centres it by its measured size, before
        // any layout has run.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        updateMatrix(matrix);
    }

    protected View createView(Context context, Bitmap bitmap) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setTextColor(ResourceStrings.getColor("textcolor"));
        if (bitmap != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, new BitmapDrawable(context.getResources(), bitmap));
        }
        if (selected) {
            // The text appears only when the marker is selected; the content description always
            // carries the label for accessibility.
            view.setText(label);
        }
        view.setContentDescription(label);
        return view;
    }

    /** Places the view at the marker's point as the matrix shows the image. */
    public void updateMatrix(Matrix matrix) {
        if (view == null) {
            return;
        }
        float[] point = {x, y};
        // With a null matrix the image point is used as a view point.
        if (matrix != null) {
            matrix.mapPoints(point);
        }
        // A point mapped to (300, 400) with a 40 by 60 view gives a translation of (280, 340), so
        // the view's bottom centre stands on the point.
        view.setTranslationX(point[0] - view.getMeasuredWidth() / 2f);
        view.setTranslationY(point[1] - view.getMeasuredHeight() * anchorY());
    }

    /** Which part of the view stands on the point, from its top (0) to its bottom (1): a pin's foot. */
    protected float anchorY() {
        return 1;
    }
}
