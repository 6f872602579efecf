package com.jd.lib.matrixar;

import android.view.View;

/**
 * Hosts the AR view's model callbacks and the XView for MainFragment. The model callbacks arrive on
 * the GL thread, so the views are changed on the UI thread.
 */
final class ArHost implements ARSurfaceView.ModelListener {
    final MainFragment owner;

    ArHost(MainFragment owner) {
        this.owner = owner;
    }

    /**
     * Content is playing: the activity icons, the close button and the take/record bar show.
     */
    @Override
    public void onRecognized() {
        showArControls(true);
    }

    @Override
    public void onStopped() {
        showArControls(false);
    }

    private void showArControls(final boolean show) {
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visibility = show ? View.VISIBLE : View.INVISIBLE;
                owner.updateActivityIcons(show);
                owner.closeMarker.setVisibility(visibility);
                owner.takeRecordLayout.setVisibility(visibility);
            }
        });
    }

    /**
     * In the AR flow the XView page is the whole activity, so the AR controller is no longer needed
     * and DelayedRefreshTask stops it.
     */
    final void loadXView(String url, long activityId, boolean isArFlow) {
        owner.xViewLoader.show(url, activityId, isArFlow);
        if (isArFlow) {
            owner.handler.post(new DelayedRefreshTask(this));
        }
    }

    final void evaluateJs(String js) {
        owner.xViewLoader.loadUrl("javascript:" + js);
    }
}
