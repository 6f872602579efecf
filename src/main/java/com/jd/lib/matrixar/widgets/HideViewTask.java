/*
 * Hides a BombView; BombView posts it to the UI thread because its drawing runs on the render
 * thread.
 */
package com.jd.lib.matrixar.widgets;

import android.view.View;

final class HideViewTask implements Runnable {

    final BombView view;

    HideViewTask( BombView bv) {
        view = bv;
    }

    @Override
    public final void run() {
        view.setVisibility(View.INVISIBLE);
    }
}
