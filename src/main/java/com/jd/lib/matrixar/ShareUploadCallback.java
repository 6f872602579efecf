/*
 * Receives the outcome of a share upload and routes it to ShareActivity. On success it expects a
 * PhotoShareInfo and, unless the activity has stopped, posts UploadSuccessTask to the UI thread. A
 * stopped activity only has the animation hidden. On error it hides the animation and posts the
 * failure toast.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.model.PhotoShareInfo;
import com.jd.lib.matrixar.util.DownloadManager;
import com.jd.lib.matrixar.util.Logger;

// Share upload callback
final class ShareUploadCallback extends DownloadManager.DownloadCallback {
    final ShareActivity activity;

    ShareUploadCallback(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onEnd(Object obj) {
        // The cast runs before the stopped check, so a result of any other type throws here in
        // both cases.
        PhotoShareInfo shareInfo = (PhotoShareInfo) obj;
        if (this.activity.stopped) {
            Logger.error("ShareActivity has stopped,");
            this.activity.showRecogAnimate(false);
        } else {
            this.activity.runOnUiThread(new UploadSuccessTask(this, shareInfo));
        }
    }

    @Override
    public final void onError(Exception exception) {
        Logger.debug("ShareActivity::上传分享数据::mCallback::onError()");
        try {
            this.activity.showRecogAnimate(false);
            this.activity.runOnUiThread(new UploadFailToast(this));
            exception.printStackTrace();
        } catch (Exception e) {
            Logger.error("ShareActivity::mUploadCallback::onError()" + e.toString());
        }
    }
}
