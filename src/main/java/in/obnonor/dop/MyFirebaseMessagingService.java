/*
 * Turns each incoming push message into a system notification that opens MainActivity, and hands
 * each new registration token to a TokenUploadTask on its own thread. onMessageReceived takes the
 * title and body from the notification payload, lets the data payload's "title", "body" and "url"
 * keys replace them, and on Android 8+ registers a channel from NotificationChannelHelper. It then
 * wraps a MainActivity intent in a one-shot immutable PendingIntent, with the URL as the
 * "open_url" extra, and posts the notification.
 */
package in.obnonor.dop;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import compat.ChannelSupport;

import notification.NotificationChannelHelper;

import callbacks.TokenUploadTask;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Log.d("FCM", "Message from: " + message.getFrom());

        Map<String, String> data = message.getData();

        // These defaults apply when neither payload gives a value; url stays null, so no
        // "open_url" extra is added.
        String title = "DOP Agent";
        String body = "";
        String url = null;

        // Notification message
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) {
                title = message.getNotification().getTitle();
            }
            if (message.getNotification().getBody() != null) {
                body = message.getNotification().getBody();
            }
        }

        // Data message (overrides)
        if (data.size() > 0) {
            // Data keys are read after the notification payload, so when both are present the data
            // wins: a notification title "A" with a data title "B" shows "B".
            if (data.containsKey("title")) {
                title = data.get("title");
            }
            if (data.containsKey("body")) {
                body = data.get("body");
            }
            if (data.containsKey("url")) {
                url = data.get("url");
            }
        }

        // Notification channel (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs before the notification is posted so the channel is registered first;
            // below Android 8 there are no channels and NotificationCompat ignores the builder's
            // channel id.
            ChannelSupport.prepare();
            NotificationChannel channel = NotificationChannelHelper.createChannel();
            NotificationChannelHelper.configureChannel(channel);
            NotificationManager mgr = getSystemService(NotificationManager.class);
            
            if (mgr != null) {
                mgr.createNotificationChannel(channel);
            }
        }

        // Prepare the main Activity intent
        int requestCode = (int) System.currentTimeMillis();
        Intent mainIntent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared instead of a
        // new copy being stacked on top.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (url != null) {
            mainIntent.putExtra("open_url", url);
        }

        // ONE_SHOT lets the intent fire only once, and IMMUTABLE stops other apps from changing
        // its extras; Android 12+ requires a mutability flag.
        int piFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

        // Extras are not part of intent matching, so the request code, taken from the time, gives
        // each notification its own intent and "open_url".
        PendingIntent pi = PendingIntent.getActivity(this, requestCode, mainIntent, piFlags);

        // Build the notification

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "dop_notifications");
        
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(body);
        
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(pi);

        // Show notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The id comes from the clock, so new notifications normally appear beside earlier
            // ones rather than replacing them; the int cast truncates the long, which can give a
            // negative id, and any int is valid.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    @Override
    public final void onNewToken(String token) {
        Log.d("FCM", "New FCM token received");
        // The upload runs on a new thread so it does not block the service's callback thread.
        new Thread(new TokenUploadTask(token, 0)).start();
    }
}
