/*
 * Updates the monitor's flags from system network callbacks. When an activity holder is attached,
 * it posts a NetworkChangeRunnable to the UI thread: mode 1 for a new network or a Wi-Fi change,
 * and mode 0 for a lost network.
 */
package app.offline;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;

    public NetworkStateCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onAvailable(Network network) {
        monitor.connected = true;
        // Wi-Fi is read from the currently active network, not the network passed in. If either
        // lookup returns null, the wifi flag keeps its previous value.
        Network activeNet = monitor.connectivityManager.getActiveNetwork();
        if (activeNet != null) {
            NetworkCapabilities caps = monitor.connectivityManager.getNetworkCapabilities(activeNet);
            if (caps != null) {
                monitor.wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }
        Log.d("NetworkMonitor", "Network available. WiFi: " + monitor.wifi);
        if (monitor.holder != null) {
            monitor.holder.activity.runOnUiThread(new NetworkChangeRunnable(monitor.holder, 1));
        }
    }

    @Override
    public void onLost(Network network) {
        // Both flags are cleared whichever network was lost.
        monitor.connected = false;
        monitor.wifi = false;
        Log.d("NetworkMonitor", "Network lost");
        if (monitor.holder != null) {
            monitor.holder.activity.runOnUiThread(new NetworkChangeRunnable(monitor.holder, 0));
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        boolean newWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        // Only a change in the Wi-Fi transport posts an update. Other capability changes are
        // ignored, and connected is left untouched.
        if (newWifi != monitor.wifi) {
            monitor.wifi = newWifi;
            if (monitor.holder != null) {
                monitor.holder.activity.runOnUiThread(new NetworkChangeRunnable(monitor.holder, 1));
            }
        }
    }
}
