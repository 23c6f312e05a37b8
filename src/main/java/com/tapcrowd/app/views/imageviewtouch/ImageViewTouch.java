/*
 * Sends every touch to a pinch detector and, while no pinch is under way, to a gesture detector.
 * Both drive the base class's zoomTo and panBy, and zoomTo keeps the zoom between 1 and the
 * largest zoom.
 */
package com.tapcrowd.app.views.imageviewtouch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The image view of the floor plan: a pinch zooms, a drag pans, a double tap zooms in twice as
 * far, or back to the fitted image once at the largest zoom.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current zoom by this pinch step, about the fingers' focus point.
                zoomTo(getZoom() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances run from the new position back to the old one, so they are
                // negated to make the image follow the finger.
                panBy(-distanceX, -distanceY, 0);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With the default largest zoom of 4, taps go 1, 2, 4, then back to 1; from zoom 3
                // the doubled 6 is clamped to 4.
                zoomTo(getZoom() < getMaxZoom() ? getZoom() * 2 : 1, e.getX(), e.getY());
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Consuming every event keeps the rest of each gesture coming to this view.
        return true;
    }
}
