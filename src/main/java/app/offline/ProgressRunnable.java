/*
 * Ends the progress display in two timed steps. Step 0 hides the skeleton, fills the bar to 100
 * and schedules step 1 for 200 ms later; step 1 hides the bar. Any step other than 0 behaves as
 * step 1.
 */
package app.offline;

import android.view.View;

import in.obnonor.dop.MainActivity;

public final class ProgressRunnable implements Runnable {
    public final int step;
    public final ActivityHolder holder;

    public ProgressRunnable(ActivityHolder holder, int step) {
        this.step = step;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                MainActivity act = holder.activity;
                act.hideSkeleton();
                act.progressBar.setProgress(100);
                act.handler.postDelayed(new ProgressRunnable(holder, 1), 200L);
                break;
            default:
                holder.activity.progressBar.setVisibility(View.GONE);
                break;
        }
    }
}
