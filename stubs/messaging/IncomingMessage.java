// Stand-in for a received push message (Firebase Cloud Messaging can't be had here): not the real
// library. The bundle holds "from", the notification part as "notification.title" and
// "notification.body", and every other string entry as the message's data.
package messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import collection.MessageData;

public final class IncomingMessage {
    public final Bundle bundle;

    public IncomingMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        HashMap<String, String> entries = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals("from") && !key.startsWith("notification.") && (value == null || value instanceof String)) {
                entries.put(key, (String) value);
            }
        }
        return new MessageData(entries);
    }

    public Notification getNotification() {
        String title = bundle.getString("notification.title");
        String body = bundle.getString("notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static final class Notification {
        public final String title;
        public final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
