/*
 * Tests the PDF viewer activity under Robolectric, reading its fields directly. Each test writes
 * "invoice.pdf" into the app's files directory and opens the activity with the "pdf_path" and
 * "pdf_name" extras. Rendering is handed back to the main thread, so tests that need its outcome
 * poll the progress bar through awaitRender. The touch test builds one- and two-pointer
 * MotionEvents and feeds them straight to the scroll view's touch listener to check the zoom limit
 * and the pan bounds.
 */
package in.obnonor.dop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

    /**
     * setup() drives the activity through creation to resumed, so the checks see it after its
     * start-up code has run.
     */
    static ActivityController<PdfViewerActivity> open(String path, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra("pdf_path", path).putExtra("pdf_name", name);
        return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup();
    }

    /**
     * Every call overwrites the same file, so a test that needs a different content simply calls
     * this again.
     */
    static File pdf(String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "invoice.pdf");
        Files.writeString(file.toPath(), content);
        return file;
    }

    /** Waits for the render worker to hand its result to the UI thread. */
    static void awaitRender(PdfViewerActivity a) throws InterruptedException {
        // The loop gives up after 500 rounds of 10 ms, about five seconds, and idling the main
        // looper after each sleep runs whatever the worker has posted.
        for (int i = 0; i < 500 && a.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, so four floats make two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the remaining arguments leave meta state,
        // buttons, device, edges, source and flags at zero with a precision of 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void openShowsTheTitleAndAFailedRenderLeavesAUsableScreen() throws Exception {
        // The file holds only a header and an end marker, which the later checks expect to fail
        // rendering.
        ActivityController<PdfViewerActivity> controller = open(pdf("%PDF-1.4\n%%EOF\n").getPath(), "Invoice 17");
        PdfViewerActivity a = controller.get();
        assertEquals("Invoice 17", ((TextView) a.findViewById(R.id.pdfTitle)).getText().toString());
        awaitRender(a);
        // Robolectric has no native PDF library, so rendering fails here.
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertFalse(a.rendered);
        assertEquals("❌ Cannot open this PDF", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("PdfRenderTask").get(0).msg.startsWith("PDF render error: "));
        assertFalse(a.isFinishing());

        controller.destroy();
        // After destroy the descriptor is no longer valid, which shows the activity closes the
        // file it opened.
        assertFalse(a.fileDescriptor.getFileDescriptor().valid());
    }

    @Test
    public void missingOrEmptyFileToastsAndFinishes() throws Exception {
        // A null path and an empty file each finish the activity at once, with different toasts.
        assertTrue(open(null, null).get().isFinishing());
        assertEquals("❌ PDF path not found", ShadowToast.getTextOfLatestToast());
        assertTrue(open(pdf("").getPath(), "Empty").get().isFinishing());
        assertEquals("❌ PDF file not found or empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishesAndShareOffersAContentUri() throws Exception {
        File file = pdf("%PDF-1.4 share\n");
        PdfViewerActivity a = open(file.getPath(), "Invoice").get();
        a.findViewById(R.id.pdfShareButton).performClick();
        // The started activity is a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading the content uri back through the resolver yields the file's own bytes, so the
        // shared uri points at the same file.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertEquals("%PDF-1.4 share\n", new String(in.readAllBytes()));
        }

        a.findViewById(R.id.pdfBackButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pinchZoomStaysInBoundsAndADragPansOnlyWhenZoomed() throws Exception {
        PdfViewerActivity a = open(pdf("%PDF-1.4\n").getPath(), "Invoice").get();
        awaitRender(a);
        View.OnTouchListener touch = shadowOf(a.scrollView).getOnTouchListener();
        // At zoom 1 a single-finger drag of 200 px is not consumed and leaves panY at 0.
        assertFalse(touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_DOWN, 100, 100)));
        assertFalse(touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_MOVE, 100, 300)));
        assertEquals(0f, a.panY, 0f);
        touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_UP, 100, 300));

        touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_DOWN, 150, 200));
        // Pointer 1 goes down 20 px from pointer 0, then the moves push it out to x = 3000, a span
        // of 2850 px, far beyond four times the start, yet zoom is expected to stop at 4.
        touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 170, 200));
        for (int x = 200; x <= 3000; x += 200) {
            touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_MOVE, 150, 200, x, 200));
        }
        touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 3000, 200));
        assertEquals(4f, a.zoom, 0f);
        assertEquals(4f, a.pageContainer.getScaleX(), 0f);

        // Once zoomed, the same single-finger down is consumed.
        assertTrue(touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_DOWN, 100, 100)));
        touch.onTouch(a.scrollView, touch(MotionEvent.ACTION_MOVE, 5000, 100));
        // The pan bound is half of the scaled width minus the viewport: a 1000 px page in a 1000
        // px view gives (4000 - 1000) / 2 = 1500, and the 4900 px drag overshoots it, so panX and
        // the translation both stop there.
        float maxX = (a.pageContainer.getWidth() * 4f - a.scrollView.getWidth()) / 2f;
        assertTrue(maxX > 0);
        assertEquals(maxX, a.panX, 0f);
        assertEquals(maxX, a.pageContainer.getTranslationX(), 0f);
    }
}
