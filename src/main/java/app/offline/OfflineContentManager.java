/*
 * Serves offline copies of pages from a private SharedPreferences store, where cacheKey maps each
 * URL to a metadata entry and a sibling "_content" entry. buildOfflinePage reads both entries. If
 * the metadata timestamp is older than the expiry window, it calls evict, which deletes both
 * entries and drops the URL from the stored URL set. Otherwise it wraps the cached HTML fragments
 * in a styled page. A page is built only when both entries exist under the same key, and the
 * offline flag is simply stored and logged.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfflineContentManager - Cache web content for offline viewing
 *
 * Builds offline pages from cached page content and drops expired cache entries.
 */
public final class OfflineContentManager {

    private static final String TAG = "OfflineContentManager";
    private static final String PREF_NAME = "offline_content_cache";
    private static final String KEY_CACHED_URLS = "cached_urls";
    /**
     * This is 604,800,000 ms, which still fits in an int, so the product does not overflow.
     */
    private static final long CACHE_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000; // 7 days

    public final SharedPreferences prefs;
    public boolean offlineMode = false;
    public WebView webView;

    public OfflineContentManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Generate cache key for URL
     */
    public static String cacheKey(String url) {
        // Remove protocol and query
        String key = url;
        if (key.startsWith("https://")) key = key.substring(8);
        if (key.startsWith("http://")) key = key.substring(7);

        // Extract path portion; a bare path such as "/orders" is already one
        int authEnd = key.indexOf('/');
        String path = authEnd >= 0 ? key.substring(authEnd) : "/";

        // Remove query params for cache key
        int queryStart = path.indexOf('?');
        // "/orders?id=3" becomes "/orders", so every query variant of a page shares one key.
        if (queryStart > 0) path = path.substring(0, queryStart);

        // The host is not part of the key, so the same path under two hosts resolves to the same
        // entries; a "#" fragment is kept in the path.
        return "page_" + path.hashCode();
    }

    /**
     * Clear cache for specific URL
     */
    public final void evict(String url) {
        // Removes both entries that buildOfflinePage needs, so a later call for this URL returns
        // null.
        String key = cacheKey(url);
        prefs.edit()
                .remove(key)
                .remove(key + "_content")
                .apply();

        // Update URL list (copy, the returned set must not be modified)
        Set<String> urls = new HashSet<>(prefs.getStringSet(KEY_CACHED_URLS, new HashSet<>()));
        // Removal matches the URL string exactly rather than its key, so a different spelling of
        // the same page stays in the set.
        urls.remove(url);
        prefs.edit().putStringSet(KEY_CACHED_URLS, urls).apply();
    }


    /**
     * Build an offline page from the cached content of a URL
     */
    public final String buildOfflinePage(String url) {
        String key = cacheKey(url);
        String metaJson = prefs.getString(key, null);
        String htmlContent = prefs.getString(key + "_content", null);

        // Either entry missing yields null without touching the store.
        if (metaJson == null || htmlContent == null) {
            return null;
        }

        try {
            JSONObject meta = new JSONObject(metaJson);
            JSONArray content = new JSONArray(htmlContent);

            // A missing timestamp reads as 0, which is always past the expiry window, so such an
            // entry is evicted on its first read.
            long cacheTime = meta.optLong("timestamp", 0);

            // Check if cache is expired
            if (System.currentTimeMillis() - cacheTime > CACHE_EXPIRY_MS) {
                // Expired entries are removed only as they are read; this class has no separate
                // sweep.
                evict(url);
                return null;
            }

            // Build simple offline HTML
            StringBuilder html = new StringBuilder();
            html.append("<!DOCTYPE html><html><head>");
            html.append("<meta charset=\"UTF-8\">");
            html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
            // The title is HTML-encoded; with no title the page title reads "Offline (Offline)".
            html.append("<title>").append(TextUtils.htmlEncode(meta.optString("title", "Offline"))).append(" (Offline)</title>");
            html.append("<style>");
            html.append("body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; ");
            html.append("margin: 0; padding: 16px; background: #f5f5f5; }");
            html.append(".offline-banner { background: #ff9800; color: white; padding: 12px; ");
            html.append("text-align: center; margin: -16px -16px 16px; font-weight: 500; }");
            html.append(".cached-item { background: white; border-radius: 8px; margin-bottom: 12px; ");
            html.append("padding: 16px; box-shadow: 0 1px 3px rgba(0,0,0,0.1); }");
            html.append("</style></head><body>");
            html.append("<div class=\"offline-banner\">\ud83d\udcf4 Offline Mode - Showing Cached Content</div>");

            // Add cached content
            for (int i = 0; i < content.length(); i++) {
                // getJSONObject throws JSONException for a non-object entry, which abandons the
                // whole page through the catch below.
                JSONObject item = content.getJSONObject(i);
                String itemHtml = item.optString("html", "");
                // Entries without an "html" string are skipped but still counted in the footer
                // total.
                if (!itemHtml.isEmpty()) {
                    html.append("<div class=\"cached-item\">").append(itemHtml).append("</div>");
                }
            }

            html.append("<div style=\"text-align:center; padding:20px; color:#666;\">");
            html.append("Cached ").append(content.length()).append(" items<br>");
            // Date.toString renders the cache time in the device's default time zone.
            html.append("<small>Last updated: ").append(new Date(cacheTime)).append("</small>");
            html.append("</div></body></html>");

            Log.d(TAG, "Generated offline page with " + content.length() + " items");
            return html.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error building offline page", e);
            return null;
        }
    }

    public final void setOfflineMode(boolean offline) {
        this.offlineMode = offline;
        Log.d(TAG, "Offline mode: " + offline);
    }
}
