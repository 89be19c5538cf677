/*
 * Applies a connectivity change on the UI thread. It first refreshes the WebView's cache mode
 * through the cache manager. It then turns offline content mode on for mode 0, or off for any
 * other mode. Nothing happens while the activity has no WebView.
 */
package app.offline;

import android.util.Log;

import in.obnonor.dop.MainActivity;

public final class NetworkChangeRunnable implements Runnable {
    public final int mode; // 0 = offline, otherwise online
    public final ActivityHolder holder;

    public NetworkChangeRunnable(ActivityHolder holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Both branches refresh the cache mode before changing offline mode; only the loss branch
        // logs.
        switch (mode) {
            case 0:
                MainActivity act = holder.activity;
                if (act.webView != null) {
                    act.cacheManager.updateCacheMode(act.webView);
                    act.offlineContentManager.setOfflineMode(true);
                    Log.d("NetworkMonitor", "Network lost - switched to offline mode");
                }
                break;
            default:
                MainActivity act2 = holder.activity;
                if (act2.webView != null) {
                    act2.cacheManager.updateCacheMode(act2.webView);
                    act2.offlineContentManager.setOfflineMode(false);
                }
                break;
        }
    }
}
