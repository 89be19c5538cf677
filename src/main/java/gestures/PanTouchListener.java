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
                PdfViewerActivity act = activity;
                act.scaleDetector.onTouchEvent(event);
                // At 1x the event goes on to the ScrollView, which scrolls.
                if (act.zoom <= 1f && !act.scaling) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    act.downX = event.getX();
                    act.downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !act.scaling) {
                    act.panX += event.getX() - act.downX;
                    act.panY += event.getY() - act.downY;
                    act.downX = event.getX();
                    act.downY = event.getY();
                    act.clampPan();
                    act.applyTransform();
                }
                return true;
        }
        return false;
    }
}
