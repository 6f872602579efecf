/*
 * Drives the motion scanner's state machine from Handler messages keyed by what. Frame messages
 * (5) are thinned to every other frame and buffered in pairs. A still pair with a known frame size
 * is posted as a SimilarityTask to the motion handler, and comparing stays set until message 1
 * delivers a frame for processing. Message 6 restarts scanning and arms a timeout (7), which
 * re-arms itself after showing the failure toast while scanning stays active. Messages 2 and 3
 * only reset the scanner state.
 */
package com.jd.lib.matrixar;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.Logger;
import com.weltetia.jdsdk.widget.JDToast;

import java.util.ArrayList;
import java.util.List;

// Message queue handler
final class ScanPolicyHandler implements Handler.Callback {
    final MotionScanner policy;
    /**
     * Counts only frames that get past the finish and compare checks, because the increment sits
     * after them in a short-circuit condition.
     */
    int frameCount;
    List<byte[]> pendingFrames;

    ScanPolicyHandler(MotionScanner policy) {
        this.policy = policy;
        this.frameCount = 0;
        this.pendingFrames = new ArrayList<byte[]>();
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Message 5 is left out so that frame traffic does not flood the debug log.
        if (Config.DEBUG && msg.what != 5) {
            Logger.debug("ScanPolicy::handleMessage()what=" + msg.what + ";still=" +
                    policy.still + ";isFinish=" + policy.isFinish +
                    ";isStartCompare=" + policy.comparing + ";frame=" +
                    frameCount);
        }

        switch (msg.what) {
            case 1:
                // Once finished, message 1 is reported unhandled and its frame is dropped.
                if (policy.isFinish) {
                    return false;
                } else {
                    MotionScanner.markSensing(policy);
                    policy.comparing = false;
                    policy.fragment.setScanState(2);
                    MotionScanner.processFrame(policy, (byte[]) msg.obj);
                    // Buffered frames are discarded so the next pair starts fresh after
                    // processing.
                    this.pendingFrames.clear();
                    return true;
                }

            case 2:
                MotionScanner.resetState(policy);
                return true;

            case 3:
                MotionScanner.resetState(policy);
                return true;

            case 5: // Received frame data
                // Example: with frameCount at 0 the check reads 0 and increments to 1, so the
                // frame is kept; the next frame reads 1 and is skipped. Frames also pass only
                // while the fragment's scan state is 1.
                if (policy.isFinish || policy.comparing ||
                        (this.frameCount++) % 2 != 0 ||
                        policy.fragment.getScanState() != 1) {
                    return true;
                } else {
                    this.pendingFrames.add((byte[]) msg.obj);
                    // A compare needs two frames, a still scene and known frame size. Setting
                    // comparing blocks further frames until message 1 resets it.
                    if (this.pendingFrames.size() == 2
                            && policy.still && policy.scanParams != null) {
                        policy.comparing = true;
                        MotionScanner.getMotionHandler(policy).post(policy.new SimilarityTask(
                                this.pendingFrames, policy.scanParams.width,
                                policy.scanParams.height));
                        this.pendingFrames.clear();
                        this.frameCount = 0;
                    } else if (this.pendingFrames.size() == 2
                            && !policy.still) {
                        // A pair captured while moving is thrown away and counting restarts, so
                        // stale frames never pair with later still ones.
                        this.pendingFrames.clear();
                        this.frameCount = 0;
                    }
                    return true;
                }

            case 6: // Reset frame state and restart shake detection
                MotionScanner.resetState(policy);
                this.pendingFrames.clear();
                this.frameCount = 0;
                policy.timestamp = System.currentTimeMillis();
                policy.startShakeDetection();

                // Send timeout message
                policy.handler.removeMessages(7);
                policy.handler.sendEmptyMessageDelayed(7, Config.scanTimeout);
                return true;

            case 7: // Timeout message
                // A hidden or paused fragment, or an inactive scan, only logs and returns without
                // re-arming, which ends the timeout chain.
                if (policy.fragment.isHidden() || !policy.fragment.isResumed()) {
                    Logger.error("ScanPolicy::received timeout msg,but fragment is invalid!");
                } else if (!policy.scanActive) {
                    Logger.error("ScanPolicy::not scaning state!");
                } else {
                    JDToast jt = new JDToast(policy.activity, (byte) 2);
                    jt.setText(R.string.recognize_failed);
                    jt.setDuration(Toast.LENGTH_SHORT);
                    jt.setGravity(Gravity.CENTER, 0, 0);
                    jt.show();

                    // While scanning continues, the timeout re-arms itself, so the toast repeats
                    // every interval; this branch reports false.
                    policy.handler.removeMessages(7);
                    policy.handler.sendEmptyMessageDelayed(7, Config.scanTimeout);
                    return false;
                }
                return true;

        }
        // Any other what value, including 4, is reported unhandled.
        return false;
    }
}
