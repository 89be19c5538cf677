/*
 * Answers WebView GET requests for static assets such as scripts, stylesheets, images and fonts
 * from cache files younger than seven days. On a cache miss it queues a background task for the
 * URL and lets the WebView fetch the asset from the network. Page callbacks drive the activity's
 * skeleton placeholder and progress bar. Page finish also schedules skeleton analysis and injects
 * a script that captures visible content. Main-frame errors fall back to saved content or an
 * offline page. Navigation keeps one host and its subdomains inside the WebView and hands other
 * URLs to outside apps. While activityHolder is null, no activity UI is touched and navigation
 * uses the default handling.
 */
package app.offline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.obnonor.dop.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Caching WebViewClient - serves cached files + injects IndexedDB content caching
 */
public final class CachingWebViewClient extends WebViewClient {

    /**
     * May be null; every method checks it before use, and without it no request is ever answered
     * from cache.
     */
    public final CacheManager cacheManager;
    /**
     * Not set by the constructor, so it stays null until assigned; every activity-dependent step
     * is guarded against that.
     */
    public ActivityHolder activityHolder;
    /**
     * Keys are lower-case extensions without the dot. An extension not listed here gets
     * application/octet-stream.
     */
    public static final HashMap<String, String> mimeTypes = new HashMap<>();
    
    static {
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("gif", "image/gif");
        mimeTypes.put("webp", "image/webp");
        mimeTypes.put("svg", "image/svg+xml");
        mimeTypes.put("ico", "image/x-icon");
        mimeTypes.put("css", "text/css");
        mimeTypes.put("js", "application/javascript");
        mimeTypes.put("json", "application/json");
        mimeTypes.put("woff", "font/woff");
        mimeTypes.put("woff2", "font/woff2");
        mimeTypes.put("ttf", "font/ttf");
        mimeTypes.put("eot", "application/vnd.ms-fontobject");
        mimeTypes.put("otf", "font/otf");
        mimeTypes.put("html", "text/html");
        mimeTypes.put("htm", "text/html");
        mimeTypes.put("xml", "text/xml");
    }

    public CachingWebViewClient(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        
        // Requests with any other method go straight to default handling, so only GET responses
        // are served from or queued into the cache.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return super.shouldInterceptRequest(view, request);
        }
        
        // A URL qualifies by ending in one of the asset extensions, or by having a query directly
        // after a shorter list of them. For example, "a.css?v=3" matches through ".css?".
        // "font.woff2?v=1" and "pic.jpeg?x" do not match, because those extensions are absent from
        // the query list.
        boolean shouldCache = url != null && !url.isEmpty() && 
            (url.toLowerCase().endsWith(".js") || 
             url.toLowerCase().endsWith(".css") || 
             url.toLowerCase().endsWith(".jpg") || 
             url.toLowerCase().endsWith(".jpeg") || 
             url.toLowerCase().endsWith(".png") || 
             url.toLowerCase().endsWith(".gif") || 
             url.toLowerCase().endsWith(".webp") || 
             url.toLowerCase().endsWith(".svg") || 
             url.toLowerCase().endsWith(".ico") || 
             url.toLowerCase().endsWith(".woff") || 
             url.toLowerCase().endsWith(".woff2") || 
             url.toLowerCase().endsWith(".ttf") || 
             url.toLowerCase().endsWith(".eot") || 
             url.toLowerCase().endsWith(".otf") || 
             url.toLowerCase().contains(".js?") || 
             url.toLowerCase().contains(".css?") || 
             url.toLowerCase().contains(".jpg?") || 
             url.toLowerCase().contains(".png?") || 
             url.toLowerCase().contains(".gif?") || 
             url.toLowerCase().contains(".webp?"));
        
        if (!shouldCache) {
            return super.shouldInterceptRequest(view, request);
        }
        
        if (cacheManager != null) {
            // The derived file name and the URL are both passed to the cache manager to locate the
            // stored file.
            String cacheKey = CacheManager.cacheFileName(url);
            File cachedFile = cacheManager.getCacheFile(url, cacheKey);
            
            if (cachedFile.exists()) {
                // The age comes from the file's last-modified time. The limit 7*24*60*60*1000
                // equals 604,800,000 ms, which is seven days. A file of that age or older is not
                // served, and the request falls through to the refresh task below.
                long age = System.currentTimeMillis() - cachedFile.lastModified();
                if (age < 7 * 24 * 60 * 60 * 1000L) {
                    try {
                        FileInputStream fis = new FileInputStream(cachedFile);
                        // The buffer is sized from the file length cast to int, and the whole file
                        // is read in one call.
                        byte[] data = new byte[(int) cachedFile.length()];
                        try {
                            fis.read(data);
                        } finally {
                            // Closing happens in finally, so the stream is released even when the
                            // read throws.
                            fis.close();
                        }
                        
                        // This default stays in place when the URL has no usable extension.
                        String mimeType = "application/octet-stream";
                        if (url != null && !url.isEmpty()) {
                            // The query string is stripped before looking for the extension, so
                            // "x.png?v=2" yields "png".
                            int queryIndex = url.indexOf('?');
                            String cleanUrl = queryIndex > 0 ? url.substring(0, queryIndex) : url;
                            // The bounds check rejects a dot at the start or at the end of the URL.
                            int lastDotIndex = cleanUrl.lastIndexOf('.');
                            if (lastDotIndex > 0 && lastDotIndex < cleanUrl.length() - 1) {
                                String extension = cleanUrl.substring(lastDotIndex + 1).toLowerCase();
                                mimeType = mimeTypes.get(extension);
                                if (mimeType == null) {
                                    mimeType = "application/octet-stream";
                                }
                            }
                        }
                        
                        ByteArrayInputStream bis = new ByteArrayInputStream(data);
                        // Any origin is allowed, so the page's cross-origin requests accept the
                        // cached answer. The max-age of 604800 seconds matches the seven-day
                        // freshness window used above.
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Access-Control-Allow-Origin", "*");
                        headers.put("Cache-Control", "max-age=604800");
                        
                        Log.d("CachingWebViewClient", "Serving from cache: " + url);
                        // Every cache hit is reported as 200 OK with UTF-8 encoding, whatever its
                        // MIME type.
                        return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, bis);
                    } catch (IOException e) {
                        // After a read failure, execution continues past this block, so the asset
                        // is queued for caching again and loaded from the network.
                        Log.e("CacheManager", "Error reading cache: " + url, e);
                    }
                }
            }
            // The cache could not answer: store the asset in the background for next time, while
            // the WebView loads it from the network now.
            cacheManager.executor.execute(new CacheTask(cacheManager, 2, url));
        }
        
        // This is reached for a miss, a stale file, a read failure or a missing cache manager.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (cacheManager != null) {
            // The cache mode is refreshed on every page start, before any of the page's
            // subresource requests arrive.
            cacheManager.updateCacheMode(view);
        }
        if (activityHolder != null) {
            MainActivity activity = activityHolder.activity;
            // The skeleton is shown only for a URL other than the one last finished. Reloading the
            // same page therefore does not bring back the placeholder.
            if (!url.equals(activity.currentUrl)) {
                Log.d("SkeletonDebug", "Page started, showing skeleton for: " + url);
                activity.showSkeletonForUrl(url);
            }
            // The progress bar restarts from zero; OfflineChromeClient then raises it as loading
            // advances.
            activity.progressBar.setProgress(0);
            activity.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (cacheManager != null) {
            // A cache task with mode 1 and no URL runs after every finished page, separate from
            // the per-asset tasks.
            cacheManager.executor.execute(new CacheTask(cacheManager, 1));
        }
        if (activityHolder != null) {
            MainActivity activity = activityHolder.activity;
            // Recording the finished URL here is what lets onPageStarted and
            // shouldOverrideUrlLoading skip the skeleton when the same URL loads again.
            activity.currentUrl = url;
            
            // Hand the loaded page to the skeleton generator after a short delay
            SkeletonGenerator skeletonGenerator = activity.skeletonGenerator;
            // The analysis runs on the skeleton generator's handler two seconds after the page
            // finishes.
            skeletonGenerator.handler.postDelayed(
                    new SkeletonAnalysisRunnable(skeletonGenerator, activity.webView, url, 1), 2000L);
            
            // Inject IndexedDB content caching script
            String cacheScript = "(function() {if (window.offlineCacheInitialized) return;window.offlineCacheInitialized = true;var DB_NAME = 'OfflineContentDB';var DB_VERSION = 1;var STORE_NAME = 'content';var db = null;function openDB() {  return new Promise(function(resolve, reject) {    var request = indexedDB.open(DB_NAME, DB_VERSION);    request.onerror = function() { reject(request.error); };    request.onsuccess = function() { db = request.result; resolve(db); };    request.onupgradeneeded = function(e) {      var database = e.target.result;      if (!database.objectStoreNames.contains(STORE_NAME)) {        database.createObjectStore(STORE_NAME, { keyPath: 'id' });      }    };  });}function saveToIDB(key, data) {  if (!db) return;  var tx = db.transaction(STORE_NAME, 'readwrite');  var store = tx.objectStore(STORE_NAME);  store.put({ id: key, data: data, timestamp: Date.now() });}function getFromIDB(key) {  return new Promise(function(resolve, reject) {    if (!db) { reject('DB not open'); return; }    var tx = db.transaction(STORE_NAME, 'readonly');    var store = tx.objectStore(STORE_NAME);    var request = store.get(key);    request.onsuccess = function() { resolve(request.result); };    request.onerror = function() { reject(request.error); };  });}var capturedContent = [];var lastScrollY = 0;var scrollDebounceTimer = null;function captureVisibleContent() {  var items = document.querySelectorAll('article, .card, .item, .post, .list-item, [data-cache], tr, li');  var viewportTop = window.scrollY;  var viewportBottom = viewportTop + window.innerHeight;  items.forEach(function(item, index) {    var rect = item.getBoundingClientRect();    var itemTop = rect.top + window.scrollY;    var itemBottom = itemTop + rect.height;    if (itemBottom >= viewportTop && itemTop <= viewportBottom) {      var itemId = item.id || item.dataset.id || 'item_' + index + '_' + Math.round(itemTop);      var existing = capturedContent.find(function(c) { return c.id === itemId; });      if (!existing) {        var content = {          id: itemId,          html: item.outerHTML,          top: Math.round(itemTop),          tag: item.tagName.toLowerCase(),          className: item.className        };        capturedContent.push(content);        saveToIDB('item_' + itemId, content);      }    }  });  var pageData = {    url: window.location.pathname,    title: document.title,    scrollY: window.scrollY,    totalHeight: document.body.scrollHeight,    itemCount: capturedContent.length,    timestamp: Date.now()  };  try {    OfflineCache.onContentCaptured(JSON.stringify(pageData), JSON.stringify(capturedContent));  } catch(e) { console.log('OfflineCache not available'); }}window.addEventListener('scroll', function() {  if (scrollDebounceTimer) clearTimeout(scrollDebounceTimer);  scrollDebounceTimer = setTimeout(function() {    if (Math.abs(window.scrollY - lastScrollY) > 100) {      captureVisibleContent();      lastScrollY = window.scrollY;    }  }, 300);}, { passive: true });setTimeout(captureVisibleContent, 2000);openDB().then(function() {  console.log('OfflineCache: IndexedDB ready');}).catch(function(e) {  console.log('OfflineCache: IndexedDB error', e);});console.log('OfflineCache: Initialized');})();";
            // The script's return value is not needed, so no callback is passed.
            activity.webView.evaluateJavascript(cacheScript, null);
            
            Log.d("OfflineCache", "Injected content caching script for: " + url);
            
            // After 300 ms, ProgressRunnable step 0 hides the skeleton and fills the bar, and step
            // 1 hides the bar 200 ms after that.
            activity.handler.postDelayed(new ProgressRunnable(activityHolder, 0), 300L);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        
        // Only main-frame failures are handled here. A failed subresource, such as one image,
        // leaves the page as it is.
        if (activityHolder != null && request.isForMainFrame()) {
            String url = request.getUrl().toString();
            
            Log.d("OfflineMode", "Error loading: " + url + " - trying offline mode");
            MainActivity activity = activityHolder.activity;
            
            // Check saved content first
            String offlinePage = null;
            // This uses the same key derivation as OfflineJsBridge. That bridge stores content
            // under the page path, while this lookup uses the full URL; both give the same key.
            String cacheKey = OfflineContentManager.cacheKey(url);
            // offlinePage stays null when no entry exists under this key. The null check below
            // also covers buildOfflinePage returning null.
            if (activity.offlineContentManager.prefs.contains(cacheKey)) {
                Log.d("OfflineCache", "Found cached content for: " + url);
                offlinePage = activity.offlineContentManager.buildOfflinePage(url);
            }
            
            if (offlinePage != null) {
                // The failed URL serves as both the base URL and the history URL, so relative
                // links resolve against it and the history keeps the original address.
                activity.webView.loadDataWithBaseURL(url, offlinePage, "text/html", "UTF-8", url);
            } else {
                Log.d("OfflineMode", "No cached content, showing offline page");
                activity.showOfflineErrorPage(url);
            }
            
            // Both outcomes clear the skeleton and the progress bar directly here.
            activity.hideSkeleton();
            activity.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (activityHolder != null) {
            String url = request.getUrl().toString();
            MainActivity activity = activityHolder.activity;
            // These schemes, and any URL containing "wa.me" anywhere including its query, are
            // handed to another app. Returning true keeps the WebView from loading them even when
            // no app can open them.
            if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("whatsapp:") || url.contains("wa.me")) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.w("CachingWebViewClient", "No app to open: " + url);
                }
                return true;
            }
            // A URL on this host or one of its subdomains stays in the WebView, and every other
            // URL opens externally.
            String host = request.getUrl().getHost();
            // The host must match exactly or end with the dotted suffix. For example,
            // "m.portal.example" stays in the WebView, while "otherportal.example" does not,
            // because the suffix check requires the leading dot.
            if (host != null && (host.equals("portal.example") || host.endsWith(".portal.example"))) {
                if (!url.equals(activity.currentUrl)) {
                    Log.d("SkeletonDebug", "Internal navigation to: " + url);
                    activity.showSkeletonForUrl(url);
                }
                // Returning false lets the WebView load the internal URL itself.
                return false;
            }
            // Every remaining URL, including those with a null host, opens through ACTION_VIEW. A
            // missing handler is only logged.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.w("CachingWebViewClient", "No app to open: " + url);
            }
            return true;
        }
        // Without an activity holder, all navigation decisions are left to the default
        // implementation.
        return super.shouldOverrideUrlLoading(view, request);
    }
}
