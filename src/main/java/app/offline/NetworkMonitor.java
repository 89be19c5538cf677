/*
 * Holds the connectivity service and the last known connected and Wi-Fi flags.
 * NetworkStateCallback writes these flags; both start false until a callback reports a network.
 */
package app.offline;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network Monitor - holds the online/offline state
 */
public final class NetworkMonitor {
    public final ConnectivityManager connectivityManager;
    public boolean connected = false;
    public boolean wifi = false;
    public NetworkStateCallback callback;
    public ActivityHolder holder;

    public NetworkMonitor(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
