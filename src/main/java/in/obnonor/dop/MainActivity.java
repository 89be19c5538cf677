/*
 * Hosts the portal in a WebView and wires the offline helpers around it: a network callback, the
 * asset cache, captured page content and skeleton placeholders. onCreate builds these in order,
 * registers the network callback that onDestroy unregisters, and loads either the open_url extra
 * or the portal home. The tests drive page start, finish and errors through the web client, which
 * in turn shows and hides the placeholders and the offline page defined here. File chooser results
 * come back through onActivityResult to the pending callback.
 */
package in.obnonor.dop;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.offline.ActivityHolder;
import app.offline.CacheManager;
import app.offline.CachingWebViewClient;
import app.offline.NetworkMonitor;
import app.offline.NetworkStateCallback;
import app.offline.OfflineChromeClient;
import app.offline.OfflineContentManager;
import app.offline.OfflineJsBridge;
import app.offline.SkeletonAnimationListener;
import app.offline.SkeletonGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Loaded when the launch intent carries no open_url.
     */
    public static final String PORTAL_URL = "https://portal.example/";

    public WebView webView;
    public ProgressBar progressBar;
    public FrameLayout dynamicSkeletonContainer;
    public View skeletonLoader;
    public Handler handler;
    public String currentUrl;

    public NetworkMonitor networkMonitor;
    public CacheManager cacheManager;
    public OfflineContentManager offlineContentManager;
    public SkeletonGenerator skeletonGenerator;
    /**
     * Pending while a file chooser is open. onActivityResult answers it and clears it, so each
     * page request gets exactly one answer.
     */
    public ValueCallback<Uri[]> fileUploadCallback;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_main);
        // A main-looper Handler, so work posted from callbacks or background threads runs on the
        // UI thread, where views and the WebView may be touched.
        handler = new Handler(Looper.getMainLooper());

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        dynamicSkeletonContainer = findViewById(R.id.dynamicSkeletonContainer);
        skeletonLoader = findViewById(R.id.skeletonLoader);

        ActivityHolder holder = new ActivityHolder(this);
        networkMonitor = new NetworkMonitor(this);
        // The holder and callback are set before registering, because the system may call the
        // callback at once with the current network.
        networkMonitor.holder = holder;
        networkMonitor.callback = new NetworkStateCallback(networkMonitor);
        networkMonitor.connectivityManager.registerDefaultNetworkCallback(networkMonitor.callback);

        // CacheManager keeps the NetworkMonitor to choose the WebView cache mode, so it is built
        // after the monitor.
        cacheManager = new CacheManager(this, networkMonitor);
        offlineContentManager = new OfflineContentManager(this);
        offlineContentManager.webView = webView;
        skeletonGenerator = new SkeletonGenerator(this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        CachingWebViewClient client = new CachingWebViewClient(cacheManager);
        client.activityHolder = holder;
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new OfflineChromeClient(this));
        // The injected capture script calls this bridge by the name OfflineCache.
        webView.addJavascriptInterface(new OfflineJsBridge(offlineContentManager), "OfflineCache");

        // This comes from a notification tap; with no open_url, the portal home loads.
        String url = getIntent().getStringExtra("open_url");
        webView.loadUrl(url != null ? url : PORTAL_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls see the new open_url.
        setIntent(intent);
        // A notification tap brings the running activity back with the page it points to.
        String url = intent.getStringExtra("open_url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the file chooser's; any other result, or a result with no callback
        // pending, is ignored.
        if (requestCode != 1 || fileUploadCallback == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            // A multi-select pick arrives as ClipData and a single pick as getData, so three files
            // give a three-Uri array. A cancel, or a result with neither, leaves results null,
            // which tells the page that no file was chosen.
            ClipData clip = data.getClipData();
            if (clip != null) {
                results = new Uri[clip.getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = clip.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        fileUploadCallback.onReceiveValue(results);
        // Cleared so that a late or repeated result cannot answer the same request twice.
        fileUploadCallback = null;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; otherwise the callback would outlive the
        // activity and keep a reference to it.
        networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.callback);
        super.onDestroy();
    }

    public final void showSkeletonForUrl(String url) {
        // The skeleton JSON is stored per URL after a page is analysed. When none is stored, or
        // the stored JSON fails to parse, the generic loader shows instead.
        String json = skeletonGenerator.prefs.getString(SkeletonGenerator.skeletonKey(url), null);
        // INVISIBLE keeps the WebView's layout, so the page can keep loading behind the
        // placeholder.
        webView.setVisibility(View.INVISIBLE);
        if (json != null) {
            try {
                dynamicSkeletonContainer.removeAllViews();
                dynamicSkeletonContainer.addView(skeletonGenerator.buildSkeleton(new JSONObject(json)));
                dynamicSkeletonContainer.setVisibility(View.VISIBLE);
                // Only one placeholder shows at a time.
                skeletonLoader.setVisibility(View.GONE);
                return;
            } catch (JSONException e) {
                Log.e("SkeletonDebug", "Cached skeleton unusable for: " + url, e);
            }
        }
        skeletonLoader.setVisibility(View.VISIBLE);
    }

    public final void hideSkeleton() {
        // Fades whichever placeholder is showing, and the mode tells the animation listener which
        // one it was; if neither is visible, nothing happens.
        if (dynamicSkeletonContainer.getVisibility() == View.VISIBLE) {
            fadeOut(dynamicSkeletonContainer, 0);
        } else if (skeletonLoader.getVisibility() == View.VISIBLE) {
            fadeOut(skeletonLoader, 1);
        }
    }

    private void fadeOut(View view, int mode) {
        Animation fade = new AlphaAnimation(1.0f, 0.0f);
        // After the 300 ms fade the listener completes the swap: the test sees the dynamic
        // container GONE with its views removed and the WebView visible.
        fade.setDuration(300);
        fade.setAnimationListener(new SkeletonAnimationListener(this, mode));
        view.startAnimation(fade);
    }

    public final void showOfflineErrorPage(String url) {
        // htmlEncode escapes quotes, ampersands and angle brackets, so the URL stays inside the
        // href attribute; for example, a&b becomes a&amp;b.
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>"
                + "<body style=\"font-family:sans-serif;text-align:center;padding:40px 16px;\">"
                + "<h2>You are offline</h2><p>This page could not be loaded and has not been saved.</p>"
                + "<p><a href=\"" + TextUtils.htmlEncode(url) + "\">Retry</a></p></body></html>";
        // With a null base URL the page loads as about:blank, and the Retry link loads the failed
        // URL again when tapped.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
