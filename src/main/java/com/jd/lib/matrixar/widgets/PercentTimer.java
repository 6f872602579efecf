/*
 * Drives a CirclePercentView: each tick stores elapsed time as a whole percentage of total and
 * redraws, and finishing resets the view to idle before notifying the listener.
 */
package com.jd.lib.matrixar.widgets;

import android.os.CountDownTimer;

import com.jd.lib.matrixar.util.Logger;

final class PercentTimer extends CountDownTimer {
    final CirclePercentView view;
    final int total;

    PercentTimer( CirclePercentView cpv, long millisInFuture, long countDownInterval, int t) {
        super(millisInFuture, countDownInterval);
        view =cpv;
        total = t;
    }

    @Override
    public final void onTick( long millisUntilFinished) {
        // Example: total 5000 with 3000 ms left gives 2000/5000*100 = 40.
        view.progress = (int) ((float) (total - millisUntilFinished) / total * 100f);
        view.updateSweep(view.progress);
    }

    @Override
    public final void onFinish() {
        Logger.log("circlePercentView::onFinish()");
        view.progress = 0;
        view.running = false;
        view.updateSweep(view.progress);
        if (view.listener != null) {
            view.listener.onFinish();
        }
    }
}
