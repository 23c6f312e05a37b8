package com.tapcrowd.app.views.imageviewtouch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that keeps its own matrix: it can fit the image to the screen, zoom and pan, and
 * tells listeners of each new matrix and zoom. The matrix is expressed in pixels of the first
 * image shown, so an image of another resolution put in its place ({@link #setImageWithMatrix})
 * covers the same area. Zoom 1 is the image fitted to the view.
 */
public class ImageViewTouchBase extends ImageView {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix);
    }

    public interface OnZoomChangedListener {
        void onZoomChanged(float zoom);
    }

    private static final float DEFAULT_MAX_ZOOM = 4;

    private final Matrix displayMatrix = new Matrix();
    private float contentWidth;
    private float contentHeight;
    private float maxZoom = DEFAULT_MAX_ZOOM;
    private float lastZoom = 1;
    private boolean fitToScreen;
    private boolean fitPending;
    private OnMatrixChangedListener matrixListener;
    private OnZoomChangedListener zoomListener;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        zoomListener = listener;
    }

    /** Fits each new image to the view. */
    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }

    /** Shows a new image, fitted to the view when fit to screen is on; its pixels become the matrix's. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A null drawable keeps the previous content size, so the matrix stays in the same pixel
        // space.
        if (drawable != null) {
            contentWidth = drawable.getIntrinsicWidth();
            contentHeight = drawable.getIntrinsicHeight();
        }
        if (fitToScreen) {
            fit();
        } else {
            apply();
        }
    }

    /**
     * Shows the drawable (null: none) in the place of the current image, with the matrix (null:
     * the current one) or fitted to the view.
     *
     * @param maxZoom the largest zoom; -1 for the default
     */
    public void setImageWithMatrix(Drawable drawable, boolean fit, Matrix matrix, float maxZoom) {
        super.setImageDrawable(drawable);
        this.maxZoom = maxZoom > 0 ? maxZoom : DEFAULT_MAX_ZOOM;
        // The content size is only taken when none is known yet, so a replacement of another
        // resolution keeps the first image's pixel space.
        if (drawable != null && contentWidth <= 0) {
            contentWidth = drawable.getIntrinsicWidth();
            contentHeight = drawable.getIntrinsicHeight();
        }
        if (matrix != null) {
            displayMatrix.set(matrix);
        }
        if (fit) {
            fit();
        } else {
            apply();
        }
    }

    /** The matrix from the image's pixels to the view. */
    public Matrix getImageViewMatrix() {
        return new Matrix(displayMatrix);
    }

    /** The zoom against the image fitted to the view. */
    public float getZoom() {
        float[] values = new float[9];
        displayMatrix.getValues(values);
        // For a 1080 px wide view and a 2160 px wide image the fitted scale is 0.5, so a matrix
        // scale of 1 gives zoom 2.
        return values[Matrix.MSCALE_X] / fitScale();
    }

    protected float getMaxZoom() {
        return maxZoom;
    }

    /** Zooms to the zoom (kept between 1 and the largest) about a point of the view. */
    public void zoomTo(float zoom, float centerX, float centerY) {
        // The factor is relative to the current zoom: from zoom 2, asking for 6 with a largest
        // zoom of 4 gives a factor of 2.
        float factor = Math.max(1, Math.min(maxZoom, zoom)) / getZoom();
        // Scaling about the given point keeps the image point under it fixed.
        displayMatrix.postScale(factor, factor, centerX, centerY);
        apply();
    }

    /** Moves the image by dx, dy view pixels, over durationMs. */
    public void panBy(float dx, float dy, long durationMs) {
        if (durationMs <= 0) {
            displayMatrix.postTranslate(dx, dy);
            apply();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(durationMs);
        float[] done = {0};
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // Each frame adds only the fraction gained since the last one, so the steps sum to
            // exactly dx and dy; fractions 0.3 then 0.5 move 0.3 and 0.2 of the distance.
            displayMatrix.postTranslate((fraction - done[0]) * dx, (fraction - done[0]) * dy);
            done[0] = fraction;
            apply();
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A fit asked for before the view had a size or the image had content is done here, once
        // the layout gives the size.
        if (fitPending) {
            fit();
        }
    }

    private float fitScale() {
        if (getWidth() == 0 || getHeight() == 0 || contentWidth <= 0 || contentHeight <= 0) {
            // Returning 1 when a size is unknown keeps getZoom from dividing by zero.
            return 1;
        }
        return Math.min(getWidth() / contentWidth, getHeight() / contentHeight);
    }

    private void fit() {
        fitPending = getWidth() == 0 || getHeight() == 0 || contentWidth <= 0;
        if (fitPending) {
            return;
        }
        float scale = fitScale();
        displayMatrix.setScale(scale, scale);
        // The leftover space is split on both sides, so the fitted image is centred.
        displayMatrix.postTranslate((getWidth() - contentWidth * scale) / 2, (getHeight() - contentHeight * scale) / 2);
        apply();
    }

    /** Shows the drawable through the matrix, scaled to the first image's size, and tells the listeners. */
    private void apply() {
        Matrix matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // This maps the drawable's pixels onto the first image's: a 1000 px wide replacement
            // for a 4000 px original gets a scale of 4.
            matrix.setScale(contentWidth / drawable.getIntrinsicWidth(), contentHeight / drawable.getIntrinsicHeight());
        }
        matrix.postConcat(displayMatrix);
        setImageMatrix(matrix);
        if (matrixListener != null) {
            // Listeners get a copy, so changing it does not move the image.
            matrixListener.onMatrixChanged(new Matrix(displayMatrix));
        }
        float zoom = getZoom();
        // The zoom listener hears only real changes, not every pan.
        if (zoom != lastZoom) {
            lastZoom = zoom;
            if (zoomListener != null) {
                zoomListener.onZoomChanged(zoom);
            }
        }
    }
}
