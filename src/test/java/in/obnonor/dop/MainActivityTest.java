/*
 * Robolectric tests that start MainActivity and then call its web client, chrome client,
 * JavaScript bridge and network callback directly, because the shadow WebView loads no pages. They
 * cover startup wiring and teardown, link routing, skeleton capture and its reuse on a later
 * start, the asset cache against a local HTTP server, network-driven modes, offline fallbacks, the
 * bridge's storage, file chooser results and permission grants. Delayed work is run by advancing
 * the main looper with idleFor.
 */
package in.obnonor.dop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.offline.CacheManager;
import app.offline.CacheTask;
import app.offline.CachingWebViewClient;
import app.offline.OfflineChromeClient;
import app.offline.OfflineJsBridge;
import app.offline.SkeletonAnalysisRunnable;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the launcher intent the system would send, with an optional open_url, and setup
     * drives the activity through create, start and resume until it is visible.
     */
    static ActivityController<MainActivity> start(String openUrl) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (openUrl != null) intent.putExtra("open_url", openUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * A minimal WebResourceRequest for calling the client's callbacks directly; only the URL and
     * the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Advances the main looper's clock so that delayed runnables, such as the skeleton fade and
     * the layout scan, run.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launchJoinsThePartsAndOpensTheRequestedUrl() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity a = controller.get();
        ShadowWebView web = shadowOf(a.webView);
        assertEquals(MainActivity.PORTAL_URL, web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient() instanceof CachingWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof OfflineChromeClient);
        assertTrue(web.getJavascriptInterface("OfflineCache") instanceof OfflineJsBridge);
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertTrue(a.webView.getSettings().getDomStorageEnabled());
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // The registered callback is checked by identity against the one NetworkMonitor holds.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(a.networkMonitor.callback));

        // newIntent goes through onNewIntent, which loads the new URL in the same WebView.
        controller.newIntent(new Intent().putExtra("open_url", "https://portal.example/orders/7"));
        assertEquals("https://portal.example/orders/7", web.getLastLoadedUrl());
        controller.destroy();
        // Destroying the activity removes the callback that onCreate registered.
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(a.networkMonitor.callback));

        // A fresh start with open_url loads that page instead of the home page.
        MainActivity b = start("https://portal.example/invoices").get();
        assertEquals("https://portal.example/invoices", shadowOf(b.webView).getLastLoadedUrl());
    }

    @Test
    public void portalLinksStayInsideAndOthersGoToAnotherApp() {
        MainActivity a = start(null).get();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // false lets the WebView load the link itself, and since no skeleton is cached yet, the
        // generic loader shows.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://portal.example/orders", true)));
        assertEquals(View.VISIBLE, a.skeletonLoader.getVisibility());
        // Other schemes, WhatsApp links and foreign hosts each start an ACTION_VIEW for the same
        // URL and return true, so the WebView does not load them.
        for (String url : new String[]{"tel:+911234", "mailto:a@b.example", "whatsapp://send?text=x",
                "https://wa.me/911234", "https://other.example/page"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(a.webView, request(url, true)));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // The portal host appearing only in the query string does not count; the link's own host
        // decides.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://other.example/?next=portal.example", true)));
        assertEquals("https://other.example/?next=portal.example", shadowOf(a).getNextStartedActivity().getDataString());

        // With no app to take them, outside links are dropped and the app keeps running.
        shadowOf(a.getApplication()).checkActivities(true);
        // With checkActivities on, a startActivity that resolves to no app throws. The client
        // still returns true, so the page stays where it is.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("tel:+911234", true)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://other.example/page", true)));
    }

    @Test
    public void pageLifecycleCachesTheSkeletonThatTheNextStartShows() throws Exception {
        String url = "https://portal.example/orders";
        MainActivity a = start(null).get();
        ShadowWebView web = shadowOf(a.webView);
        WebViewClient client = web.getWebViewClient();
        // onPageStarted is called directly, since the shadow WebView runs no page load of its own.
        client.onPageStarted(a.webView, url, null);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertEquals(View.VISIBLE, a.skeletonLoader.getVisibility());
        assertEquals(View.INVISIBLE, a.webView.getVisibility());

        // onPageFinished injects the capture script, which reports back through the OfflineCache
        // bridge.
        client.onPageFinished(a.webView, url);
        assertTrue(web.getLastEvaluatedJavascript().contains("OfflineCache.onContentCaptured"));
        // One second later, progress has reached 100 and the loader has faded out, leaving the
        // page visible.
        idleFor(1000);
        assertEquals(100, a.progressBar.getProgress());
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(View.GONE, a.skeletonLoader.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());

        // A second after that the layout scan is evaluated, and the test answers its callback
        // itself.
        idleFor(1000);
        assertEquals(SkeletonAnalysisRunnable.ANALYSIS_SCRIPT, web.getLastEvaluatedJavascript());
        JSONObject page = new JSONObject("{pagePath:'/orders',elementCount:2,bgColor:'rgb(250, 250, 250)',"
                + "viewport:{width:400,height:800},elements:[{type:'title',x:16,y:20,width:200,height:30,radius:0,hasBg:false},"
                + "{type:'button',x:16,y:80,width:120,height:40,radius:8,hasBg:true}]}");
        // A real WebView hands the script's string result to the callback JSON-encoded, so the
        // page JSON is quoted once more here.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(page.toString()));

        // A second activity reads the same app preferences, so the skeleton stored for this URL is
        // found at its next page start.
        MainActivity b = start(null).get();
        WebViewClient clientB = shadowOf(b.webView).getWebViewClient();
        clientB.onPageStarted(b.webView, url, null);
        assertEquals(View.VISIBLE, b.dynamicSkeletonContainer.getVisibility());
        assertEquals(View.GONE, b.skeletonLoader.getVisibility());
        ScrollView skeleton = (ScrollView) b.dynamicSkeletonContainer.getChildAt(0);
        // The built skeleton is a ScrollView around a FrameLayout with one child per element,
        // which makes two here.
        assertEquals(2, ((FrameLayout) skeleton.getChildAt(0)).getChildCount());
        clientB.onPageFinished(b.webView, url);
        idleFor(1000);
        assertEquals(View.GONE, b.dynamicSkeletonContainer.getVisibility());
        // Once the fade ends, the dynamic skeleton is emptied and hidden.
        assertEquals(0, b.dynamicSkeletonContainer.getChildCount());
        assertEquals(View.VISIBLE, b.webView.getVisibility());
    }

    @Test
    public void assetCacheServesFreshFilesAndStoresMisses() throws Exception {
        // Port 0 lets the system pick a free port, and every request gets 200 with the same
        // stylesheet.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "body{color:red}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity a = start(null).get();
            WebViewClient client = shadowOf(a.webView).getWebViewClient();
            // The query is part of the cache key, so ?v=3 and ?v=4 would be cached as separate
            // files.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.css?v=3";
            File cached = a.cacheManager.getCacheFile(url, CacheManager.cacheFileName(url));

            // A miss returns null so that the WebView fetches the file itself, while a download is
            // queued on the cache executor.
            assertNull(client.shouldInterceptRequest(a.webView, request(url, false)));
            // The executor has a single thread, so once this empty task completes, the download
            // queued before it has finished.
            a.cacheManager.executor.submit(() -> { }).get();
            assertEquals("body{color:red}", Files.readString(cached.toPath()));

            // The second request hits the cache and is served from the stored file as text/css.
            WebResourceResponse response = client.shouldInterceptRequest(a.webView, request(url, false));
            assertEquals("text/css", response.getMimeType());
            assertEquals("body{color:red}", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));

            Files.writeString(cached.toPath(), "old");
            // Backdating the file by 8 days puts it past the 7-day limit, so the next request
            // counts as a miss and the download replaces the text old.
            cached.setLastModified(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);
            assertNull(client.shouldInterceptRequest(a.webView, request(url, false)));
            a.cacheManager.executor.submit(() -> { }).get();
            assertEquals("body{color:red}", Files.readString(cached.toPath()));

            File stale = new File(a.cacheManager.cacheDir, "stale");
            Files.writeString(stale.toPath(), "x");
            stale.setLastModified(System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);
            // Running the sweep inline deletes the 8-day-old file but keeps the fresh download,
            // which is under 7 days old.
            new CacheTask(a.cacheManager, 1).run();
            assertFalse(stale.exists());
            assertTrue(cached.exists());
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void networkChangesSetOfflineModeAndCacheMode() {
        MainActivity a = start(null).get();
        // Losing the network turns offline mode on and makes the WebView prefer its cache.
        a.networkMonitor.callback.onLost(ShadowNetwork.newInstance(1));
        assertTrue(a.offlineContentManager.offlineMode);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, a.webView.getSettings().getCacheMode());

        // Capabilities with a Wi-Fi transport are what switch the cache mode back to LOAD_DEFAULT.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        a.networkMonitor.callback.onAvailable(ShadowNetwork.newInstance(1));
        a.networkMonitor.callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi);
        assertFalse(a.offlineContentManager.offlineMode);
        assertEquals(WebSettings.LOAD_DEFAULT, a.webView.getSettings().getCacheMode());
    }

    @Test
    public void failedPageShowsCapturedContentOrTheOfflinePage() {
        MainActivity a = start(null).get();
        ShadowWebView web = shadowOf(a.webView);
        WebViewClient client = web.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        OfflineJsBridge bridge = (OfflineJsBridge) web.getJavascriptInterface("OfflineCache");
        // Content captured for the path /orders with a current timestamp is what the error handler
        // can fall back to.
        bridge.onContentCaptured("{\"url\":\"/orders\",\"title\":\"Orders\",\"timestamp\":" + System.currentTimeMillis() + "}",
                "[{\"id\":\"o1\",\"html\":\"<li>Order 17</li>\"}]");

        // The failed URL has the same path but a different query and still shows the captured
        // HTML, so matching goes by path.
        client.onReceivedError(a.webView, request("https://portal.example/orders?page=2", true), error);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<li>Order 17</li>"));

        // A path with nothing captured gets the generic offline page, and its Retry link points
        // back at the failed URL.
        client.onReceivedError(a.webView, request("https://portal.example/reports", true), error);
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("offline"));
        assertTrue(page.contains("href=\"https://portal.example/reports\""));
    }

    @Test
    public void bridgeAnswersFromWhatWasStored() {
        MainActivity a = start("https://portal.example/orders").get();
        OfflineJsBridge bridge = (OfflineJsBridge) shadowOf(a.webView).getJavascriptInterface("OfflineCache");
        assertFalse(bridge.isOffline());
        a.offlineContentManager.setOfflineMode(true);
        assertTrue(bridge.isOffline());

        // saveScrollPosition posts to the main looper, so idleFor(0) runs that work before the
        // preference is read. The preference key is built from the current URL's hashCode.
        bridge.saveScrollPosition(640);
        idleFor(0);
        assertEquals(640, a.offlineContentManager.prefs.getInt("scroll_" + "https://portal.example/orders".hashCode(), 0));

        // With nothing stored yet, the answer is an empty JSON array, not null.
        assertEquals("[]", bridge.getCachedContent("/orders"));
        bridge.onContentCaptured("{\"url\":\"/orders\"}", "[{\"html\":\"<p>x</p>\"}]");
        // Content stored under the path /orders is found again when asked by the full URL.
        assertEquals("[{\"html\":\"<p>x</p>\"}]", bridge.getCachedContent("https://portal.example/orders"));
    }

    @Test
    public void chosenFileReachesThePageAndCancelGivesNull() {
        MainActivity a = start(null).get();
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ShadowActivity shadow = shadowOf(a);

        // true tells the WebView that the callback will be answered later.
        assertTrue(chrome.onShowFileChooser(a.webView, callback, params));
        Uri chosen = Uri.parse("content://media/external/images/5");
        // receiveResult feeds the chooser's result to onActivityResult, as the system would.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, received[0][0]);
        assertNull(a.fileUploadCallback);

        // A non-null marker shows that a cancel really delivers null, instead of leaving the
        // earlier value in place.
        received[0] = new Uri[0];
        chrome.onShowFileChooser(a.webView, callback, params);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void pagePermissionRequestIsGranted() {
        MainActivity a = start(null).get();
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        String[][] granted = new String[1][];
        shadowOf(a.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://portal.example"); }
            public String[] getResources() { return asked; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { }
        });
        // assertSame checks that the very array the page asked for is granted, not a copy or a
        // subset.
        assertSame(asked, granted[0]);
    }
}
