/*
 * A manual Robolectric driver that runs one scenario, chosen by which system properties are
 * present. The checks go in order: pdf first, then any push.* entry, then token, and otherwise a
 * plain launch, so a run given both pdf and token exercises only the PDF path. Each scenario
 * prints what the app showed, posted or logged, rather than asserting it. Waits poll with 10 ms
 * sleeps for up to 1000 rounds.
 */
package in.obnonor.dop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, and prints what results. Not part of the test run
 * (its name is outside surefire's pattern); the README gives the command. System properties:
 * open_url (MainActivity opens it), pdf and pdf_name (PdfViewerActivity opens that file),
 * push.KEY=VALUE (a push message with those entries goes to the service), token (a new push token
 * goes to the service, which posts it to the server set by dop.server).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // The extras are built first so the branch below can tell from getExtras, which is null
        // when none were added, whether any push.* property was given. substring(5) strips the
        // prefix, so push.title=Hi becomes the extra title=Hi.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = property.getKey().toString();
            if (key.startsWith("push.")) push.putExtra(key.substring(5), property.getValue().toString());
        }
        String pdf = System.getProperty("pdf");
        String token = System.getProperty("token");
        if (pdf != null) {
            // pdf_name falls back to the path itself when it is not given.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                    .putExtra("pdf_path", pdf).putExtra("pdf_name", System.getProperty("pdf_name", pdf));
            PdfViewerActivity a = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
            // Rendering runs on a worker thread, so the loop sleeps and drains the main looper
            // until the progress bar hides or the activity finishes, giving up after about 10 s.
            for (int i = 0; i < 1000 && !a.isFinishing() && a.progressBar.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Title shown: " + ((TextView) a.findViewById(R.id.pdfTitle)).getText());
            System.out.println("Pages shown: " + a.pageContainer.getChildCount());
            // The latest toast text is the render error message; if none was shown, it prints
            // null.
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("Finished: " + a.isFinishing());
        } else if (push.getExtras() != null) {
            // startCommand delivers the intent the way the system would start the service.
            Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // The shadow NotificationManager keeps every posted notification, so all of them are
            // printed with their channel, title and text.
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                System.out.println("Notification posted on " + n.getChannelId() + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                // getSavedIntent reads the intent wrapped in the PendingIntent; its open_url is
                // the page MainActivity would load on a tap.
                System.out.println("Tap opens: " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_url"));
            }
        } else if (token != null) {
            Robolectric.buildService(MyFirebaseMessagingService.class,
                    new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token)).create().startCommand(0, 1);
            // The upload runs off the main thread, so this waits, for up to about 10 s, until the
            // FCM tag has two log entries, and then prints the newest one.
            for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("FCM").size() < 2; i++) {
                Thread.sleep(10);
            }
            System.out.println("Token upload: " + ShadowLog.getLogsForTag("FCM").get(ShadowLog.getLogsForTag("FCM").size() - 1).msg);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            if (System.getProperty("open_url") != null) intent.putExtra("open_url", System.getProperty("open_url"));
            MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // Shows what onCreate passed to loadUrl: the open_url, or the portal home when none
            // was given.
            System.out.println("URL loaded: " + shadowOf(a.webView).getLastLoadedUrl());
        }
    }
}
