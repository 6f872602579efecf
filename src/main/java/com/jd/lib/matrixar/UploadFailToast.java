/*
 * Shows the share-failed toast, reaching the activity through the upload callback that created
 * this task.
 */
package com.jd.lib.matrixar;

import android.widget.Toast;

import com.weltetia.jdsdk.widget.JDToast;

// Task to show upload failure toast
final class UploadFailToast implements Runnable {
    final ShareUploadCallback callback;

    UploadFailToast(ShareUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        JDToast.makeText(this.callback.activity, "分享失败", Toast.LENGTH_SHORT).show();
    }
}
