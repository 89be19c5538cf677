/*
 * Connects WebView chrome events to the activity. Loading progress drives the progress bar, file
 * inputs open the system chooser, and permission requests go to a runnable on the UI thread.
 */
package app.offline;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import in.obnonor.dop.MainActivity;

import tasks.PermissionRequestRunnable;

public final class OfflineChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public OfflineChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar is shown below 100 but never hidden here; ProgressRunnable and the error
        // handling hide it.
        if (newProgress < 100)
            activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // A chooser callback that is still pending gets null before being replaced. Each WebView
        // chooser callback must be answered once, or further file inputs stop working.
        if (activity.fileUploadCallback != null) {
            activity.fileUploadCallback.onReceiveValue(null);
        }
        activity.fileUploadCallback = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
            // The stored callback stays in place until the activity delivers the chosen files for
            // request code 1.
            activity.startActivityForResult(intent, 1);
            return true;
        } catch (Exception e) {
            // If launching fails, the callback is dropped and false is returned to report that no
            // chooser was shown.
            activity.fileUploadCallback = null;
            Toast.makeText(activity, "Cannot open file chooser", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        activity.runOnUiThread(new PermissionRequestRunnable(4, this, request));
    }
}
