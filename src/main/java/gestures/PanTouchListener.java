package gestures;

import android.view.MotionEvent;
import android.view.View;

import in.obnonor.dop.PdfViewerActivity;

/**
 * Touches on the PDF's ScrollView: mode 1 feeds pinches to the scale detector and, when zoomed,
 * pans the pages with a drag instead of scrolling.
 */
public final class PanTouchListener implements View.OnTouchListener {
    public final int mode;
    public final PdfViewerActivity activity;

    public PanTouchListener(int mode, PdfViewerActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            case 1:
                // Every event reaches the scale detector first, even at 1x, so a pinch can start
                // from the unzoomed state.
                activity.scaleDetector.onTouchEvent(event);
                // At 1x the event goes on to the ScrollView, which scrolls.
                if (activity.zoom <= 1f && !activity.scaling) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    activity.downX = event.getX();
                    activity.downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !activity.scaling) {
                    activity.panX += event.getX() - activity.downX;
                    activity.panY += event.getY() - activity.downY;
                    // The anchor moves with each event, so each move adds only the step since the
                    // last event. Going from x=100 to 110 adds 10 once.
                    activity.downX = event.getX();
                    activity.downY = event.getY();
                    activity.clampPan();
                    activity.applyTransform();
                }
                // Consuming the event keeps the ScrollView from scrolling as well as panning.
                return true;
        }
        return false;
    }
}
