package com.jd.lib.matrixar;

final class DelayedRefreshTask implements Runnable {
    final ArHost host;

    DelayedRefreshTask(ArHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        // A null controller is skipped, but refresh still runs.
        if (host.owner.arMarkerController != null) {
            host.owner.arMarkerController.stop();
        }
        host.owner.showBackButton();
    }
}
