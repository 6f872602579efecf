package com.jd.lib.matrixar;

import com.hiar.sdk.listener.ListenerManager;

final class DelayedRefreshTask implements Runnable {
    final ArHost host;

    DelayedRefreshTask(ArHost host) {
        this.host = host;
    }

    @Override
    public final void run() {
        // A null controller is skipped, but showBackButton still runs.
        if (host.owner.arMarkerController != null) {
            host.owner.arMarkerController.stop();
            // The page may still ask for a camera picture (getPicture), so frames keep coming.
            ListenerManager.Instance().addNewFrameListener(host.owner);
        }
        host.owner.showBackButton();
    }
}
