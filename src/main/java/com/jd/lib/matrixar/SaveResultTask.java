/*
 * Reports the outcome of saving to the album. A resultCode of zero swaps savedImageView to the
 * saved icon and shows the success toast; any other code shows the failure toast.
 */
package com.jd.lib.matrixar;

import android.widget.Toast;

import com.weltetia.jdsdk.widget.ToastUtils;

// Task to show save result
final class SaveResultTask implements Runnable {
    final ShareActivity activity;
    final int resultCode;

    SaveResultTask(ShareActivity activity, int resultCode) {
        this.activity = activity;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        if (this.resultCode == 0) {
            this.activity.savedImageView.setImageResource(R.drawable.icon_saved);
            // The success toast is built on the application context, while the failure branch
            // passes the activity itself.
            ToastUtils.showToastInCenter(this.activity.getApplicationContext(),
                    (byte) 2,
                    this.activity.getString(R.string.save_success),
                    Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToastInCenter(this.activity, (byte) 1,
                    this.activity.getString(R.string.save_failed), Toast.LENGTH_SHORT);
        }
    }
}
