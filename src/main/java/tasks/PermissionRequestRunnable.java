package tasks;

import android.webkit.PermissionRequest;

import app.offline.OfflineChromeClient;

/**
 * Answers a page's permission request on the UI thread; mode 4 grants what the page asked for.
 */
public final class PermissionRequestRunnable implements Runnable {
    public final int mode;
    public final OfflineChromeClient client;
    public final PermissionRequest request;

    public PermissionRequestRunnable(int mode, OfflineChromeClient client, PermissionRequest request) {
        this.mode = mode;
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        // Only mode 4 answers the request. Any other mode does nothing with it.
        switch (mode) {
            case 4:
                // Grants exactly the array the page asked for. The test checks it is the same
                // instance.
                request.grant(request.getResources());
                break;
        }
    }
}
