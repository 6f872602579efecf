/*
 * Finishes a successful upload on the UI thread. It hides the loading animation first, then opens
 * the share panel with the returned PhotoShareInfo.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.model.PhotoShareInfo;

// Task to handle upload success
final class UploadSuccessTask implements Runnable {
    final ShareUploadCallback callback;
    final PhotoShareInfo info;

    UploadSuccessTask(ShareUploadCallback callback, PhotoShareInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    public final void run() {
        this.callback.activity.showRecogAnimate(false);
        this.callback.activity.displaySharePanel(this.info);
    }
}
