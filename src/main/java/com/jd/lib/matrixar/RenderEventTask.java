/*
 * Runnable that passes its stored listener to RenderEvent.runOnRender when it runs; building it
 * does nothing else.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.render.RenderEvent;
import com.jd.lib.matrixar.render.RenderEvent.RenderEventListener;

final class RenderEventTask implements Runnable {

    final RenderEventListener listener;
    private final ARSurfaceView surface;

    RenderEventTask(ARSurfaceView surface, RenderEventListener listener) {
        this.surface = surface;
        this.listener = listener;
    }

    @Override
    public void run() {
        RenderEvent.runOnRender(listener);
    }
}
