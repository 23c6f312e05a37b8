package mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.aventri.test18381.R;
import com.tapcrowd.app.utils.ViewUtils;

import app.floorplan.FloorPlanFragment;

/**
 * A badge with a count, at a point given in map units: how many exhibitors of the selected groups
 * lie beyond a route node.
 */
public class GroupMarker extends Marker {

    public GroupMarker(FloorPlanFragment fragment, float x, float y, float scale, int count) {
        // Dividing map units by the image scale gives image pixels: 500 at scale 2 is 250.
        super(fragment, x / scale, y / scale, String.valueOf(count));
    }

    @Override
    protected View createView(Context context, Bitmap bitmap) {
        TextView view = new TextView(context);
        // Unlike the base marker, the count is always shown, selected or not.
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(ViewUtils.dpToPx(24));
        view.setMinHeight(ViewUtils.dpToPx(24));
        view.setTextColor(context.getResources().getColor(R.color.white, null));
        view.setBackgroundResource(R.drawable.group_marker);
        return view;
    }

    @Override
    protected float anchorY() {
        // The badge is centred on the point instead of standing on it like a pin.
        return 0.5f;
    }
}
