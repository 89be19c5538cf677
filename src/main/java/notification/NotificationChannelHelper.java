/*
 * Defines the notification channel that push messages are posted to, in two steps: createChannel
 * makes it with high importance and a display name, and configureChannel adds the description and
 * turns on vibration.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The channel that push messages are posted to.
 */
public final class NotificationChannelHelper {
    public static final String CHANNEL_ID = "dop_notifications";

    private NotificationChannelHelper() {
    }

    /**
     * High importance lets messages pop up on screen. The system keeps the settings of a channel
     * once it is created, so changes here reach only new installs or a new id.
     */
    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "DOP Notifications", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("Messages from the DOP portal");
        channel.enableVibration(true);
    }
}
