/*
 * The same object runs twice. On a worker thread it opens the file, keeps the descriptor and
 * PdfRenderer on the activity, renders pages into white bitmaps, stores either pages or error, and
 * posts itself to the UI thread. There, the second run hides the progress bar and then either
 * shows a toast or adds one ImageView per page and sets rendered. Which half runs is decided by
 * whether pages or error has been set.
 */
package tasks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import in.obnonor.dop.PdfViewerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.LogUtil;

/**
 * Renders the PDF's pages to bitmaps the width of the screen on a worker thread, then posts itself
 * to the UI thread to show them. At most maxPages pages are rendered.
 */
public final class PdfRenderTask implements Runnable {
    public final int maxPages;
    public final PdfViewerActivity activity;
    public final File file;
    /** Null until the worker is done; then the rendered pages, or null again with error set. */
    public List<Bitmap> pages;
    public Exception error;

    public PdfRenderTask(int maxPages, PdfViewerActivity activity, File file) {
        this.maxPages = maxPages;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void run() {
        if (pages == null && error == null) {
            try {
                activity.fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                activity.pdfRenderer = new PdfRenderer(activity.fileDescriptor);
                int width = activity.getResources().getDisplayMetrics().widthPixels;
                // A 30-page file with maxPages 20 renders only 20 pages; a zero-page file gives an
                // empty list and adds no views.
                int count = Math.min(activity.pdfRenderer.getPageCount(), maxPages);
                List<Bitmap> rendered = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    PdfRenderer.Page page = activity.pdfRenderer.openPage(i);
                    // The height keeps the page's aspect ratio in integer math: an A4 page of 595
                    // by 842 points on a 1080 px screen gives 1080*842/595 = 1528 px.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // PDF pages may leave areas unpainted; erasing to white first keeps those
                    // areas white instead of transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // A PdfRenderer allows only one open page at a time, so each page is closed
                    // before the next openPage.
                    page.close();
                    rendered.add(bitmap);
                }
                pages = rendered;
            } catch (Exception | LinkageError e) {
                // A LinkageError means the platform's PDF library is missing.
                error = e instanceof Exception ? (Exception) e : new Exception(e);
                // The prefix gets the exception's own message appended, so a wrapped LinkageError
                // still logs its cause.
                LogUtil.logError(error, new StringBuilder("PDF render error: "), "PdfRenderTask");
            }
            // The second half touches views, which may only change on the UI thread.
            activity.runOnUiThread(this);
            return;
        }
        activity.progressBar.setVisibility(View.GONE);
        if (error != null) {
            Toast.makeText(activity, "❌ Cannot open this PDF", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Bitmap bitmap : pages) {
            ImageView pageView = new ImageView(activity);
            pageView.setAdjustViewBounds(true);
            pageView.setImageBitmap(bitmap);
            // MATCH_PARENT width together with adjustViewBounds scales each page to the container
            // while keeping its ratio.
            activity.pageContainer.addView(pageView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Set only after every page view is added; a failed render never sets it.
        activity.rendered = true;
    }
}
