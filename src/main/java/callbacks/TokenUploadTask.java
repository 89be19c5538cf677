/*
 * Sends a push token to the server in one blocking HTTP POST, so it has to run off the main
 * thread. The outcome is only logged under the tag FCM, as a status line or an error. Any mode
 * other than 0 does nothing.
 */
package callbacks;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Mode 0 POSTs a new push token to the portal's server, as the form field "token". The server is
 * the setting dop.server (a system property), by default the portal's host.
 */
public final class TokenUploadTask implements Runnable {
    public final String token;
    public final int mode;

    public TokenUploadTask(String token, int mode) {
        this.token = token;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // System.getProperty falls back to the default host when dop.server is unset. The
                // path is appended as it stands, so the property should carry no trailing slash.
                String endpoint = System.getProperty("dop.server", "https://portal.example") + "/api/fcm-token";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        // URLEncoder form-encodes the token, so a:b+c is sent as a%3Ab%2Bc and
                        // characters such as + or & stay inside the one field.
                        out.write(("token=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode sends the request and waits for the answer, and every status
                    // is logged the same way.
                    Log.d("FCM", "Token upload answered " + conn.getResponseCode());
                    conn.disconnect();
                } catch (IOException e) {
                    Log.e("FCM", "Token upload failed", e);
                }
                break;
        }
    }
}
