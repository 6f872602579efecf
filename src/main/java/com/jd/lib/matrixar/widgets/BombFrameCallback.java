/*
 * Runs the frame loop for BombView on its render thread. Each ANIMATE message posts the view's
 * renderer and schedules the next ANIMATE after ANIMATE_DELAY ms, so frames repeat until the
 * handler's messages are removed.
 */
package com.jd.lib.matrixar.widgets;

import android.os.Handler;
import android.os.Message;

final class BombFrameCallback implements Handler.Callback {
    final BombView view;

    BombFrameCallback( BombView cv) {
        view = cv;
    }

    @Override
    public final boolean handleMessage( Message msg) {
        switch (msg.what) {
            case ANIMATE:
                // Dropping any pending ANIMATE first keeps a single tick scheduled, so an extra
                // sendEmptyMessage does not double the frame rate.
                view.handler.removeMessages(ANIMATE);
                view.handler.post(view.renderer);
                view.handler.sendEmptyMessageDelayed(ANIMATE, ANIMATE_DELAY);
                break;
            default:
                break;
        }
        return true;

    }

    final static int ANIMATE = 10;
    final static int ANIMATE_DELAY = 20;//定义ANIMATE刷新时间
}
