// Stand-in for the AR engine's camera frame listener.
package com.hiar.sdk.listener;

public interface NewFrameListener {
    void onNewFrame(byte[] data, int width, int height);
}
