/*
 * Clips the image's drawing to a rounded rectangle that covers the whole view, rebuilt on each
 * draw from the view size and the icon type.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view drawn as a circle (icon type 1) or with rounded corners (any other type).
 */
public class RoundedImageView extends ImageView {

    private int iconType;
    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Type 1 takes half the shorter side, which gives a circle on a square view; other types
        // take an eighth, so an 80 by 80 view gets radius 40 or 10.
        float radius = iconType == 1 ? Math.min(getWidth(), getHeight()) / 2f : Math.min(getWidth(), getHeight()) / 8f;
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
