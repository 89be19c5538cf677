package logging;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    /**
     * Logs the message with the error's own message appended, and the error's stack trace.
     */
    public static void logError(Exception e, StringBuilder message, String tag) {
        // append changes the caller's builder. A null error message appends "null".
        Log.e(tag, message.append(e.getMessage()).toString(), e);
    }
}
