// Stand-in for a push message's data map (Firebase Cloud Messaging can't be had here): not the real
// library. A map of the message's data entries, with their count in size.
package collection;

import java.util.HashMap;
import java.util.Map;

public final class MessageData extends HashMap<String, String> {
    public final int size;

    public MessageData(Map<String, String> entries) {
        super(entries);
        this.size = entries.size();
    }
}
