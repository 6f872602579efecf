/*
 * Runs ShareActivity's save and upload work on the Looper it is built with. It dispatches on the
 * what codes Config.msgSaveAlbum and Config.msgUpload, and any other message is only logged.
 */
package com.jd.lib.matrixar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.Logger;

// Share handler
final class ShareHandler extends Handler {
    final ShareActivity activity;

    ShareHandler(ShareActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        Logger.debug("received msg=" + msg.what);
        if (msg.what == Config.msgSaveAlbum) {
            this.activity.saveToAlbum();
        } else if (msg.what == Config.msgUpload) {
            this.activity.uploadRecognition();
        }
    }
}
