// Stand-in for the AR engine's listener registry: camera frame listeners and recognition listeners.
package com.hiar.sdk.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerManager {
    private static final ListenerManager INSTANCE = new ListenerManager();

    private final CopyOnWriteArrayList<NewFrameListener> frameListeners =
            new CopyOnWriteArrayList<NewFrameListener>();
    private final CopyOnWriteArrayList<ProcessListener> processListeners =
            new CopyOnWriteArrayList<ProcessListener>();

    public static ListenerManager Instance() {
        return INSTANCE;
    }

    /** A listener already added is not added twice. */
    public void addNewFrameListener(NewFrameListener listener) {
        if (listener != null) frameListeners.addIfAbsent(listener);
    }

    public void removeNewFrameListener(NewFrameListener listener) {
        frameListeners.remove(listener);
    }

    /** A listener already added is not added twice. */
    public void addProcessListener(ProcessListener listener) {
        if (listener != null) processListeners.addIfAbsent(listener);
    }

    public void removeProcessListener(ProcessListener listener) {
        processListeners.remove(listener);
    }

    /** Hands one camera frame to every frame listener. */
    public void dispatchNewFrame(byte[] data, int width, int height) {
        for (NewFrameListener listener : frameListeners) {
            listener.onNewFrame(data, width, height);
        }
    }

    /** The recognition listeners; safe to iterate while others add or remove. */
    public List<ProcessListener> getProcessListeners() {
        return processListeners;
    }
}
