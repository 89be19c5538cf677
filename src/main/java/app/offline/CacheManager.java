package app.offline;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asset cache on disk: names the cached files and picks the WebView's cache mode from the network.
 */
public final class CacheManager {
    public final File cacheDir;
    public final NetworkMonitor networkMonitor;
    /** One background thread, so cache writes and maintenance never run at the same time. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CacheManager(Context context, NetworkMonitor networkMonitor) {
        // Its own subdirectory, so the cleanup in CacheTask mode 1 lists only cached assets.
        this.cacheDir = new File(context.getCacheDir(), "web_assets");
        this.networkMonitor = networkMonitor;
    }

    /**
     * A file-safe name from the whole URL, query included: the hex SHA-1 of the URL.
     */
    public static String cacheFileName(String url) {
        try {
            // SHA-1 gives 20 bytes, so every name is 40 lowercase hex characters with no path
            // separator in it.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so byte 0x0a becomes "0a" rather than "a", and
                // every name has the same length.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file is named by cacheKey alone, so callers pass cacheFileName(url) and URLs that differ
     * only in their query get separate files.
     */
    public final File getCacheFile(String url, String cacheKey) {
        return new File(cacheDir, cacheKey);
    }

    /**
     * On Wi-Fi the WebView follows normal HTTP caching; on any other network, or none, it prefers
     * what it has cached.
     */
    public final void updateCacheMode(WebView webView) {
        // wifi is read when this is called, so the mode changes only when it is called again.
        webView.getSettings().setCacheMode(networkMonitor.wifi
                ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
}
