/*
 * Finishes a skeleton fade-out when the animation ends. Mode 0 hides and empties the dynamic
 * skeleton container, and any other mode hides the static skeleton loader. Both modes then show
 * the WebView. Start and repeat events are ignored.
 */
package app.offline;

import android.view.View;
import android.view.animation.Animation;

import in.obnonor.dop.MainActivity;

public final class SkeletonAnimationListener implements Animation.AnimationListener {
    public final int mode;
    public final MainActivity activity;

    public SkeletonAnimationListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        switch (mode) {
            case 0:
                activity.dynamicSkeletonContainer.setVisibility(View.GONE);
                // Removing the generated placeholder views means the next dynamic skeleton starts
                // from an empty container.
                activity.dynamicSkeletonContainer.removeAllViews();
                activity.webView.setVisibility(View.VISIBLE);
                break;
            default:
                activity.skeletonLoader.setVisibility(View.GONE);
                activity.webView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
