/*
 * Coordinates shake detection and frame analysis for scanning around one Handler, bound to the
 * looper of the thread that builds this object, whose logic lives in ScanPolicyHandler. Frames
 * arrive as message 5, startScan posts message 6, and SimilarityTask reports its verdict back as
 * message 1, 2 or 3. The package-visible flags and static helpers are shared with the handler and
 * task classes, and stopShakeDetection drops everything still queued.
 */
package com.jd.lib.matrixar;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.common.ScanEvents;
import com.jd.lib.matrixar.task.TaskExecutor;
import com.jd.lib.matrixar.util.DownloadManager.DownloadCallback;
import com.jd.lib.matrixar.util.IntentUtil;
import com.jd.lib.matrixar.util.Logger;

import ejoy.livedetector.NdkJniUtils;

import java.util.ArrayList;
import java.util.List;

public class MotionScanner {
    /**
     * Frame list is copied, though the byte arrays themselves are shared with the caller.
     */
    final class SimilarityTask implements Runnable {
        private List<byte[]> frames = new ArrayList<byte[]>();
        private int width;
        private int height;

        public SimilarityTask(List<byte[]> frames, int width, int height) {
            this.frames.addAll(frames);
            this.width = width;
            this.height = height;
        }

        @Override
        public final void run() {
            try {
                // Only the first frame is checked; 40 is both the argument and the cutoff, and a
                // result of 40 or less sends message 3 and skips the comparison.
                int color = NdkJniUtils.feature(frames.get(0), width, height,
                        40);
                if (color <= 40) {
                    MotionScanner.this.handler.sendEmptyMessage(3);
                    return;
                }
                // 相邻帧相似度累加
                int sum = 0;
                // Sums each adjacent pair, so 5 frames give 4 comparisons.
                for( int i = 0; i < frames.size() - 1; i++ ) {
                	sum += NdkJniUtils.similaritComparison(frames.get(i), width, height, frames.get(i + 1), width,
                            height);
                }
                if (Config.DEBUG) {
                    Logger.info("SimThread::run()" + "isFinish="
                            + MotionScanner.this.isFinish + ";" + "list.size()="
                            + frames.size());
                }
                // isFinish suppresses messages 1 and 2 once set; message 3 above is sent
                // regardless.
                if (!MotionScanner.this.isFinish) {
                    // Limit is 16 per pair: 5 frames allow a sum up to 64, and a single frame
                    // gives sum 0 against limit 0, so it passes and sends message 1 with that
                    // frame.
                    if (sum <= (frames.size() - 1) * 16) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = frames.get(frames.size() - 1);
                        MotionScanner.this.handler.sendMessage(msg);
                    } else {
                        MotionScanner.this.handler.sendEmptyMessage(2);
                    }
                }
            } catch (Exception e) {
                // An empty list fails at get(0) and ends here, sending nothing.
                Logger.error("ScanPolicy::SimThread()run error=" + e.toString());
            }
        }

    }

    MainFragment fragment;
    Activity activity;

    /**
     * resetState clears sensing, still and comparing but leaves scanActive alone.
     */
    boolean sensing;
    boolean still = false;
    boolean comparing = false;
    boolean scanActive = false;

    Handler motionHandler = null;

    long timestamp;

    IntentUtil.ScanParams scanParams;
    private ScanEvents shakeDetector;
    private ScanEvents.ScanStateListener shakeListener;

    Handler handler = new Handler( new ScanPolicyHandler( this ) );
    boolean isFinish;
    DownloadCallback callback ;

    // 在线程池中处理一帧
    static void processFrame(MotionScanner scanner, byte[] frame) {
        // Hands the frame to FrameToJpegTask on the shared TaskExecutor pool.
        TaskExecutor.getInstance().execute(new FrameToJpegTask(scanner, frame));
    }

    static void resetState(MotionScanner scanner) {
        scanner.still = false;
        scanner.comparing = false;
        scanner.sensing = false;
    }

    // 懒加载运动检测线程的Handler
    static Handler getMotionHandler(MotionScanner scanner) {
        // The thread started on the first call is reused by every later call.
        if (scanner.motionHandler == null) {
            HandlerThread thread = new HandlerThread("motion-dection");
            thread.start();
            scanner.motionHandler = new Handler(thread.getLooper());
        }
        return scanner.motionHandler;
    }

    static boolean markSensing(MotionScanner scanner) {
        // Sets sensing and always returns true.
        scanner.sensing = true;
        return true;
    }

    public MotionScanner(Fragment fragment, DownloadCallback callback ) {
        // fragment stays null unless a MainFragment is passed, while activity is read from any
        // Fragment.
        if( fragment instanceof MainFragment )this.fragment = (MainFragment)fragment;
        this.activity = fragment.getActivity();
        this.callback = callback;
    }

    public final void startShakeDetection() {
        Logger.info("startShakeDetector()");
        // Detector and adapter are created once; each call registers the listener again and
        // restarts the detector.
        if (shakeDetector == null) {
            shakeDetector = new ScanEvents(activity);
            shakeListener = new ScanStateAdapter( this );
        }
        shakeDetector.register(shakeListener);
        shakeDetector.start();
    }

    public final void startScan( int w, int h) {
        scanActive = true;
        scanParams = new IntentUtil.ScanParams( w, h );
        Logger.info("ScanPolicy::startScan().");
        handler.sendEmptyMessageDelayed( 6, 10);
    }

    /**
     * Frames reach the handler as message 5 with the byte array as obj, in posting order.
     */
    public final void queueFrame(byte[] frame) {
        Message msg = handler.obtainMessage( 5, frame );
        handler.sendMessage(msg);
    }

    /**
     * Clears scanActive, stops the detector if one exists and drops every pending message and
     * callback on handler, so queued frames are discarded; always returns false.
     */
    public final boolean stopShakeDetection() {
        scanActive = false;
        if (shakeDetector != null) {
            shakeDetector.unregister(shakeListener);
            shakeDetector.stop();
        }
        handler.removeMessages( 7 );
        handler.removeCallbacksAndMessages(null);
        return false;
    }
}
