/*
 * Shows the PDF file named by the "pdf_path" extra in a scrolling page container that can be
 * zoomed and panned. onCreate wires the views, the back and share buttons, a scale detector and a
 * pan touch listener, all handed this activity. It then starts a PdfRenderTask on a background
 * thread with a limit of 20 pages, or shows a toast and finishes when the path or file is
 * unusable. The public zoom and pan fields are shared state: clampPan keeps the pan within the
 * scaled content's bounds and applyTransform pushes the values onto the page container.
 */
package in.obnonor.dop;

import logging.LogUtil;

import android.app.Activity;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import tasks.PdfRenderTask;

import callbacks.ButtonClickListener;
import callbacks.ScaleListener;

import gestures.PanTouchListener;

public class PdfViewerActivity extends Activity {

    /**
     * Both stay null until set elsewhere; onDestroy closes only those that are non-null.
     */
    public PdfRenderer pdfRenderer;
    public ParcelFileDescriptor fileDescriptor;
    public String pdfPath;

    public ProgressBar progressBar;
    public ScrollView scrollView;
    public LinearLayout pageContainer;

    // Zoom & Pan
    public ScaleGestureDetector scaleDetector;
    /**
     * A zoom of 1 means no scaling; at or below 1, clampPan resets both pan values to 0.
     */
    public float zoom = 1.0f;
    public float panX = 0f, panY = 0f;
    public float downX, downY;
    public boolean scaling = false;
    public boolean rendered = false;

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_pdf_viewer);

        progressBar = findViewById(R.id.pdfProgressBar);
        scrollView = findViewById(R.id.pdfScrollView);
        pageContainer = findViewById(R.id.pdfContainer);

        TextView titleView = findViewById(R.id.pdfTitle);
        Button backBtn = findViewById(R.id.pdfBackButton);
        Button shareBtn = findViewById(R.id.pdfShareButton);

        // Get intent data
        pdfPath = getIntent().getStringExtra("pdf_path");
        String pdfName = getIntent().getStringExtra("pdf_name");
        if (pdfName != null) titleView.setText(pdfName);

        // Back button
        backBtn.setOnClickListener(new ButtonClickListener(this, 0));

        // Share button
        shareBtn.setOnClickListener(new ButtonClickListener(this, 1));

        scrollView.setClipChildren(true);
        scrollView.setClipToPadding(true);
        
        // Clipping to the view's bounds outline keeps the scaled and translated page container
        // from drawing outside the scroll view.
        scrollView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        scrollView.setClipToOutline(true);

        // Gesture detector
        scaleDetector = new ScaleGestureDetector(this,
                new ScaleListener(this));

        // Touch handling
        scrollView.setOnTouchListener(new PanTouchListener(1, this));

        // Render PDF
        if (pdfPath != null) {
            File file = new File(pdfPath);
            // A missing or zero-length file never reaches the renderer; the toast is shown and the
            // activity finishes.
            if (file.exists() && file.length() > 0) {
                Log.d("PdfViewerActivity", "Rendering PDF: " + pdfPath + " size=" + file.length());
                progressBar.setVisibility(View.VISIBLE);

                int maxPages = 20;
				new Thread(new PdfRenderTask(maxPages, this, file)).start();
            } else {
                Toast.makeText(this, "❌ PDF file not found or empty", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(this, "❌ PDF path not found", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        try {
            // The renderer is closed before the descriptor it reads from, and the null checks
            // cover a destroy that happens before either was set; a failure is logged and
            // super.onDestroy still runs.
            if (pdfRenderer != null) pdfRenderer.close();
            if (fileDescriptor != null) fileDescriptor.close();
        } catch (Exception e) {
            LogUtil.logError(e, new StringBuilder("Cleanup error: "), "PdfViewerActivity");
        }
        super.onDestroy();
    }

    /**
     * Scaling is around the view's pivot, its centre by default, and translation is in parent
     * pixels, so panX and panY are not multiplied by zoom here.
     */
    public final void applyTransform() {
        pageContainer.setScaleX(zoom);
        pageContainer.setScaleY(zoom);
        pageContainer.setTranslationX(panX);
        pageContainer.setTranslationY(panY);
    }

    /**
     * Because scaling is centred, the overflow splits evenly on both sides: a container 1000 wide
     * at zoom 2 in a scroll view 800 wide gives maxX = (2000 - 800) / 2 = 600, so a panX of 900
     * becomes 600. When the scaled content fits (maxX <= 0), the pan on that axis is reset to 0.
     */
    public final void clampPan() {
        if (zoom <= 1f) { panX = 0; panY = 0; return; }
        float cw = pageContainer.getWidth(), ch = pageContainer.getHeight();
        float sw = scrollView.getWidth(), sh = scrollView.getHeight();
        float maxX = (cw * zoom - sw) / 2f;
        float maxY = (ch * zoom - sh) / 2f;
        if (maxX > 0) panX = Math.max(-maxX, Math.min(maxX, panX)); else panX = 0;
        if (maxY > 0) panY = Math.max(-maxY, Math.min(maxY, panY)); else panY = 0;
    }

}
