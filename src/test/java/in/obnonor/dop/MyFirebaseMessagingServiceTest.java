/*
 * Tests the push-message service under Robolectric by starting it with intents whose action picks
 * the handler. Message intents carry the push fields as extras, and the single notification they
 * post is checked for channel, title, text, auto-cancel flag and the "open_url" extra of its tap
 * intent. Token intents are checked against a local HTTP server whose address reaches the service
 * through the "dop.server" system property, which is cleared after every test.
 */
package in.obnonor.dop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import callbacks.TokenUploadTask;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Cancelling everything first lets the size check count only what this delivery posted;
     * startCommand hands the intent to onStartCommand, which routes it by action and then stops
     * the service.
     */
    static Notification deliver(Intent message) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        manager.cancelAll();
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @After
    public void clearServer() {
        // Removing the property keeps one test's server port from leaking into a later test.
        System.clearProperty("dop.server");
    }

    @Test
    public void messagePostsANotificationWhoseTapOpensItsUrl() {
        Notification n = deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("from", "portal").putExtra("notification.title", "Order shipped")
                .putExtra("notification.body", "Order 17 is on its way")
                .putExtra("url", "https://portal.example/orders/17"));
        assertEquals("dop_notifications", n.getChannelId());
        assertEquals("Order shipped", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 17 is on its way", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The saved intent is the one wrapped by the PendingIntent, so the tap target can be
        // checked without firing it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Handing the tap to a running MainActivity as a new intent checks that the url really
        // ends up in its web view, not only in the extra.
        ActivityController<MainActivity> running = MainActivityTest.start(null);
        running.newIntent(tap);
        assertEquals("https://portal.example/orders/17", shadowOf(running.get().webView).getLastLoadedUrl());

        // A later push keeps its own url, and the first notification's tap keeps the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second notification's url comes back from its own PendingIntent while the first
        // still holds order 17, so the two tap intents do not share extras.
        Notification later = deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("url", "https://portal.example/orders/18"));
        assertEquals("https://portal.example/orders/18", shadowOf(later.contentIntent).getSavedIntent().getStringExtra("open_url"));
        assertEquals("https://portal.example/orders/17", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_url"));
    }

    @Test
    public void dataOverridesTheNotificationAndDefaultsFillTheRest() {
        // Both the notification fields and the plain data keys "title" and "body" are set, so this
        // case checks that the data values win.
        Notification n = deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("notification.title", "Old").putExtra("notification.body", "Old body")
                .putExtra("title", "New").putExtra("body", "New body"));
        assertEquals("New", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With only "from", there is no notification part and no data, because "from" is left out
        // of the data, so the defaults apply: title "DOP Agent", empty text and no url.
        n = deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("from", "portal"));
        assertEquals("DOP Agent", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(null, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_url"));
    }

    @Test
    public void newTokenIsPostedToTheServer() throws Exception {
        // Capacity one is enough for the single upload expected, and poll waits up to ten seconds
        // for it, so an upload made on another thread is still caught.
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port, which is read back when the property is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/fcm-token", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("dop.server", "http://127.0.0.1:" + server.getAddress().getPort());
            Robolectric.buildService(MyFirebaseMessagingService.class,
                    new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok/en+1")).create().startCommand(0, 1);
            // The token is form-encoded, so "/" becomes %2F and "+" becomes %2B, giving
            // "token=tok%2Fen%2B1".
            assertEquals("POST token=tok%2Fen%2B1", bodies.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }

        // The server is gone now: the upload fails and is logged.
        new TokenUploadTask("abc", 0).run();
        // With the server stopped the connection fails, and the task logs the failure under tag
        // "FCM" instead of throwing out of run.
        assertTrue(ShadowLog.getLogsForTag("FCM").stream().anyMatch(log -> log.msg.equals("Token upload failed")));
    }
}
