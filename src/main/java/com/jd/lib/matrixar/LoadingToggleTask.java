/*
 * Shows or hides the recognition loading animation on ShareActivity, switching the background
 * view's visibility and the animation together according to show.
 */
package com.jd.lib.matrixar;

import android.view.View;

// Task to show/hide loading animation
final class LoadingToggleTask implements Runnable {
    final ShareActivity activity;
    final boolean show;

    LoadingToggleTask(ShareActivity activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    @Override
    public final void run() {
        if (this.show) {
            this.activity.recogAnimateBg.setVisibility(View.VISIBLE);
            this.activity.recogAnimation.start();
        } else {
            this.activity.recogAnimateBg.setVisibility(View.INVISIBLE);
            // Stop is called only while the animation runs, so hiding works even if it was never
            // started.
            if (this.activity.recogAnimation.isRunning()) {
                this.activity.recogAnimation.stop();
            }
        }
    }
}
