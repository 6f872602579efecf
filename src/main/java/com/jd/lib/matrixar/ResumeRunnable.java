package com.jd.lib.matrixar;

import com.jd.lib.matrixar.util.Logger;

/**
 * Posted RESUME_DELAY after onResume: from then on the fragment counts as initialized.
 */
final class ResumeRunnable implements Runnable {
    final MainFragment fragment;

    ResumeRunnable(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.isResumed()) {
            fragment.initialized = true;
            Logger.i("ResumeRunnable::initialized");
        }
    }
}
