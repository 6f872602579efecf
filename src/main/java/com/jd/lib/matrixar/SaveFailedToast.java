/*
 * Shows the save-failed message as a short centred toast on the ShareActivity it was built with.
 */
package com.jd.lib.matrixar;

import android.widget.Toast;

import com.weltetia.jdsdk.widget.ToastUtils;

// Task to show save failed toast
final class SaveFailedToast implements Runnable {
    final ShareActivity activity;

    SaveFailedToast(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ToastUtils.showToastInCenter(this.activity, (byte) 1,
                this.activity.getString(R.string.save_failed),
                Toast.LENGTH_SHORT);
    }
}
