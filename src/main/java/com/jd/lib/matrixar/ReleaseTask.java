/*
 * Runnable that resets the static RenderEvent state when it runs.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.render.RenderEvent;

final class ReleaseTask implements Runnable {

    private final ARSurfaceView surface;

    ReleaseTask(ARSurfaceView surface) {
        this.surface = surface;
    }

    @Override
    public void run() {
        RenderEvent.reset();
    }
}
