package com.jd.lib.matrixar;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.DownloadManager;
import com.jd.lib.matrixar.util.Logger;

/**
 * MainFragment's handler messages.
 */
final class ScanHandlerCallback implements Handler.Callback {
    final MainFragment fragment;

    ScanHandlerCallback(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == Config.MSG_HIDE_SCAN_ANIM) {
            // The second ring starts half a cycle after the first, while the scan animation runs.
            if (fragment.scanImage1.getVisibility() == View.VISIBLE) {
                fragment.scanImage2.startAnimation(fragment.scanAnim2);
                fragment.scanImage2.setVisibility(View.VISIBLE);
            }
        } else if (msg.what == Config.MSG_SHOW_TIP) {
            // Models are loaded but nothing has been recognized yet, on the resumed screen.
            if (fragment.isResumed() && !fragment.isHidden() && fragment.getScanState() == 4
                    && fragment.closeMarker.getVisibility() != View.VISIBLE && !fragment.recording) {
                fragment.showToast(R.string.recognize_failed);
            }
        } else if (msg.what == Config.MSG_RESUME_TIMEOUT) {
            if (fragment.getScanState() == 1) {
                fragment.updateArGuide(true);
            }
        } else if (msg.what == Config.MSG_RESTART_SCAN) {
            // AR flow: the activity is fetched by its id, with no image; not for a left screen.
            if (!fragment.isResumed()) {
                return true;
            }
            Logger.i("ScanHandlerCallback::restart scan, activityId=" + fragment.activityId);
            fragment.setScanState(2);
            DownloadManager.upload(fragment.activity, null, fragment.activityId, fragment.activityInfoCallback);
        } else {
            return false;
        }
        return true;
    }
}
