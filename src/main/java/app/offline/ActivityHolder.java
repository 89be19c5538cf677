/*
 * Holds the main activity so that the network and WebView callbacks and runnables can reach it.
 */
package app.offline;

import in.obnonor.dop.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
