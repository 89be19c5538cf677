/*
 * Keeps the activity's zoom in step with a pinch and sets the scaling flag while the gesture
 * lasts. PanTouchListener reads that flag, so it does not treat a pinch as a drag.
 */
package callbacks;

import android.view.ScaleGestureDetector;

import in.obnonor.dop.PdfViewerActivity;

/**
 * Pinch zoom of the PDF pages, kept between 1x and 4x.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final PdfViewerActivity activity;

    public ScaleListener(PdfViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        activity.scaling = true;
        // Returning true accepts the gesture, so onScale events follow.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each step multiplies zoom by its factor and then clamps it: at 3.5x a factor of 1.25
        // gives 4.375, which is held at 4. The pan is then re-clamped for the new zoom before the
        // transform is applied.
        activity.zoom = Math.max(1f, Math.min(4f, activity.zoom * detector.getScaleFactor()));
        activity.clampPan();
        activity.applyTransform();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        activity.scaling = false;
    }
}
