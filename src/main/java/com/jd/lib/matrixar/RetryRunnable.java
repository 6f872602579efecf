/*
 * Runs on the UI thread after a failed download: hides the loading animation and, only while the
 * fragment is resumed, shown and visible, shows a retry dialog whose button calls checkResources
 * again.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.util.DialogUtil;
import com.jd.lib.matrixar.util.Logger;

final class RetryRunnable implements Runnable {
    final ModelDownloadCallback callback;

    RetryRunnable(ModelDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // AR模型下载失败
        callback.controller.fragment.showRecogAnimate(false);
        if (callback.controller.fragment.isResumed() && !callback.controller.fragment.isHidden() && callback.controller.fragment.isVisible()) {
             Logger.info( "Maker:onError()fragment not avalible,cannot display retry Dialog!" );
             DialogUtil.show( callback.controller.activity, "下载失败，请重试", new RetryClickListener( callback.controller ) );
        }
    }
}
