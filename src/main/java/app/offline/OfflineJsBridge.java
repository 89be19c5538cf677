/*
 * Exposes methods to page JavaScript and stores the content that the capture script reports in the
 * content manager's SharedPreferences. Bridge calls arrive off the UI thread. For that reason, the
 * only method that reads the WebView posts its work to the WebView's own thread.
 */
package app.offline;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript bridge that receives captured page content from the WebView
 */
public final class OfflineJsBridge {
    
    public final OfflineContentManager manager;
    
    public OfflineJsBridge(OfflineContentManager manager) {
        this.manager = manager;
    }
    
    @JavascriptInterface
    public void onContentCaptured(String pageDataJson, String content) {
        try {
            JSONObject pageData = new JSONObject(pageDataJson);
            // Both strings are parsed before anything is written. Invalid JSON in either one saves
            // nothing and is only logged.
            JSONArray contentArray = new JSONArray(content);
            
            // The page path from the script is used, and "/" is the fallback when it is missing.
            String url = pageData.optString("url", "/");
            
            // Save to SharedPreferences for offline access
            SharedPreferences prefs = manager.prefs;
            String cacheKey = OfflineContentManager.cacheKey(url);
            // Each call overwrites the previous capture for this key. The script always sends its
            // whole accumulated list, so the latest write holds everything captured so far.
            prefs.edit().putString(cacheKey, pageDataJson).putString(cacheKey + "_content", content).apply();
            // The set from getStringSet is copied before being modified, because Android requires
            // that returned instance to be left unchanged.
            HashSet<String> cachedUrls = new HashSet<>(prefs.getStringSet("cached_urls", new HashSet<>()));
            cachedUrls.add(url);
            prefs.edit().putStringSet("cached_urls", cachedUrls).apply();
            
            Log.d("OfflineContentManager", "Cached " + contentArray.length() + " items for: " + url);
            
        } catch (JSONException e) {
            Log.e("OfflineContentManager", "Error parsing content", e);
        }
    }
    
    @JavascriptInterface
    public boolean isOffline() {
        // The flag is read directly from the manager, which NetworkChangeRunnable switches as
        // connectivity changes.
        return manager.offlineMode;
    }
    
    @JavascriptInterface
    public void saveScrollPosition(int scrollY) {
        WebView webView = manager.webView;
        if (webView != null) {
            // Bridge calls arrive on a background thread, and the WebView may only be read on its
            // own thread.
            webView.post(() -> {
                String url = webView.getUrl();
                if (url != null) {
                    // The key is built from the hash of the URL the WebView shows at the time the
                    // posted task runs.
                    String key = "scroll_" + url.hashCode();
                    manager.prefs.edit().putInt(key, scrollY).apply();
                }
            });
        }
    }
    
    @JavascriptInterface
    public String getCachedContent(String url) {
        String cacheKey = OfflineContentManager.cacheKey(url) + "_content";
        // "[]" is returned when nothing was saved, so the caller can still parse the result as an
        // empty JSON array.
        return manager.prefs.getString(cacheKey, "[]");
    }
}
