package com.jd.lib.matrixar;

import com.jd.lib.matrixar.render.RenderParams;
import com.jd.lib.matrixar.util.Logger;

/**
 * The screenshot was saved on the GL thread; the share screen opens on the UI thread.
 */
final class CaptureCallback implements RenderParams.RenderParamsListener {
    final MainFragment fragment;

    CaptureCallback(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCaptured(final String path) {
        Logger.i("CaptureCallback::onCaptured()path=" + path);
        if (path == null) {
            return;
        }
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.openShare(false);
            }
        });
    }
}
