package com.jd.lib.matrixar;

final class RestartRunnable implements Runnable {
    final MainFragment fragment;

    RestartRunnable(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A closed or stopped screen does not scan again.
        if (fragment.isResumed()) {
            fragment.reStartScan();
        }
    }
}
