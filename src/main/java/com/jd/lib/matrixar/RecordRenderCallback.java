package com.jd.lib.matrixar;

import com.jd.lib.matrixar.render.RenderEvent;

/**
 * Recording events from the GL thread: the ring starts with the recording, and a valid recording
 * opens the share screen once its file is written.
 */
final class RecordRenderCallback implements RenderEvent.RenderEventListener {
    final MainFragment fragment;

    RecordRenderCallback(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStarted() {
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.recordButton.start();
            }
        });
    }

    @Override
    public void onFinished() {
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.recording = false;
                if (fragment.recordValid) {
                    fragment.openShare(true);
                }
            }
        });
    }
}
