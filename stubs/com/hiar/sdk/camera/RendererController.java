// Stand-in for the AR engine's camera background renderer: keeps the latest frame and the
// screen size; it draws no background.
package com.hiar.sdk.camera;

public class RendererController {
    private static final RendererController INSTANCE = new RendererController();

    private byte[] frame;
    private int frameWidth, frameHeight;
    private int screenWidth, screenHeight;

    public static RendererController Instance() {
        return INSTANCE;
    }

    public void init() {
    }

    public synchronized void onFrame(byte[] data, int width, int height) {
        frame = data;
        frameWidth = width;
        frameHeight = height;
    }

    public synchronized void configScreen(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /** The stand-in leaves the cleared background as it is. */
    public void drawVideoBackground() {
    }
}
