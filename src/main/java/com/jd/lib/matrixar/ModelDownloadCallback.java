/*
 * Continues the one-file-per-round download chain of ARMarkerController: after each file it calls
 * checkResources, which fetches the next missing file or loads the models. A failure cancels all
 * downloads, deletes the activity path and posts a retry dialog to the UI thread.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.util.DownloadManager;
import com.jd.lib.matrixar.util.DownloadManager.DownloadCallback;
import com.jd.lib.matrixar.util.FileUtil;
import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.model.MarkerInfo;

/**
 * 资源下载回调
 * 
 */
final class ModelDownloadCallback extends DownloadCallback {
    final ARMarkerController controller;
    ModelDownloadCallback( ARMarkerController controller ) {
        this.controller = controller;
    }
    @Override
    public final void onEnd( Object result ) {
        // If the fragment is no longer resumed, shown and visible, the chain stops here and only
        // the loading animation is hidden.
        if( controller.fragment.isResumed() && !controller.fragment.isHidden() && controller.fragment.isVisible() ) {
            controller.checkResources();
        }
        else {
            Logger.info( "Maker::mDownloadCallback:onEnd()fragment not avalible,abandon checkRes!!!" );
            controller.fragment.showRecogAnimate(false);
        }
    }
    @Override
    public final void onError( final Exception e ) {
        Logger.info( "mDownloadCallback::onError" );
        e.printStackTrace();
        DownloadManager.cancelAll();
        FileUtil.delete( MarkerInfo.getPath( controller.activityId ) );
        // Dialog and animation changes are posted to the UI thread.
        controller.activity.runOnUiThread( new RetryRunnable( this ) );
        
    }
}
