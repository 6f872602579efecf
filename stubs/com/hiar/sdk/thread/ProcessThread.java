// Stand-in for the AR engine's process thread: recognizes the latest camera frame and reports
// recognized, tracked and lost targets to the ListenerManager's process listeners.
package com.hiar.sdk.thread;

import android.opengl.Matrix;
import android.util.Log;

import com.hiar.sdk.core.Gallery;
import com.hiar.sdk.core.ModelInfo;
import com.hiar.sdk.core.Recognizer;
import com.hiar.sdk.core.TargetInfo;
import com.hiar.sdk.core.Tracker;
import com.hiar.sdk.listener.ListenerManager;
import com.hiar.sdk.listener.ProcessListener;

import java.util.ArrayList;
import java.util.List;

public class ProcessThread extends Thread {
    private static final String TAG = "ProcessThread";

    private final Recognizer recognizer;
    private final Tracker tracker;
    private final Gallery gallery;
    private final RunnableSateCallback callback;

    private final Object lock = new Object();
    private byte[] frame;
    private int frameWidth, frameHeight;
    private volatile boolean suspended = false;
    private volatile boolean stopped = false;

    public ProcessThread(Recognizer recognizer, Tracker tracker, Gallery gallery, RunnableSateCallback callback) {
        super("ar-process");
        setDaemon(true);
        this.recognizer = recognizer;
        this.tracker = tracker;
        this.gallery = gallery;
        this.callback = callback;
    }

    /** Keeps the frame; a frame not yet processed is replaced. */
    public void onNewFrame(byte[] nv21, int width, int height) {
        synchronized (lock) {
            frame = nv21;
            frameWidth = width;
            frameHeight = height;
            lock.notifyAll();
        }
    }

    public void mySuspendImmediately() {
        synchronized (lock) {
            suspended = true;
            frame = null;
        }
        callback.onRunnableSuspend();
    }

    public void myResume() {
        synchronized (lock) {
            suspended = false;
            lock.notifyAll();
        }
    }

    public void myStop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] data;
                int width, height;
                synchronized (lock) {
                    while (!stopped && (suspended || frame == null)) lock.wait();
                    if (stopped) break;
                    data = frame;
                    width = frameWidth;
                    height = frameHeight;
                    frame = null;
                }
                try {
                    process(data, width, height);
                } catch (RuntimeException e) {
                    Log.e(TAG, "frame not processed", e);
                }
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "interrupted");
        }
        callback.onRunnableStop();
    }

    private void process(byte[] data, int width, int height) {
        String found = recognizer.recognize(data, width, height);
        boolean isNew = found != null && !tracker.isTracking(found);
        List<String> lost = tracker.update(found);
        if (suspended || stopped) return;
        if (!lost.isEmpty()) {
            List<TargetInfo> list = targets(lost);
            for (ProcessListener l : ListenerManager.Instance().getProcessListeners()) l.onLost(list);
        }
        if (found != null) {
            List<String> ids = new ArrayList<String>();
            ids.add(found);
            List<TargetInfo> list = targets(ids);
            for (ProcessListener l : ListenerManager.Instance().getProcessListeners()) {
                if (isNew) l.onRecognized(list);
                else l.onTracking(list);
            }
        }
    }

    /** Pose: identity moved to z = -(larger side of the marker). */
    private List<TargetInfo> targets(List<String> ids) {
        List<TargetInfo> list = new ArrayList<TargetInfo>();
        for (String id : ids) {
            TargetInfo info = new TargetInfo();
            info.modelId = id;
            ModelInfo size = gallery.getModelInfo(id);
            Matrix.setIdentityM(info.pose, 0);
            if (size != null) Matrix.translateM(info.pose, 0, 0, 0, -Math.max(size.width, size.height));
            list.add(info);
        }
        return list;
    }
}
