/*
 * Stores the downloaded UI config on the fragment, refreshes guide and advert when it is non-null,
 * and derives the scan reset delay from it; errors are only logged.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.util.DownloadManager.DownloadCallback;
import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.model.GlobalUIConfig;

/**
 * AR配置下载回调
 * 
 */
final class GlobalConfigCallback extends DownloadCallback {
    final MainFragment fragment;
    GlobalConfigCallback( MainFragment fragment ) {
        this.fragment = fragment;
    }
    @Override
    public final void onEnd(Object result) {
        GlobalUIConfig config = (GlobalUIConfig) result;
        // A null result still replaces the fragment's earlier config, and then nothing else
        // changes.
        fragment.uiConfig = config;
        if( config != null ) {
            Logger.info( "get config end()=" + config.toString() );
            fragment.updateArGuide( true );
            fragment.updateAdvert( true );
            if( config.scanning_delay > 0 ) {
                // Halves the configured delay, e.g. 3000 gives 1500. A value of zero or less keeps
                // the current resetDelay.
                fragment.resetDelay = config.scanning_delay / 2;
            }
        }
    }
    @Override
    public final void onError(Exception e) {
        Logger.info( "mGloablConfigCallback::onError" );
        e.printStackTrace();
    }
}
