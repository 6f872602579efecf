/*
 * Retry button for the download-failure dialog: restarts the resource check, which downloads the
 * next missing file.
 */
package com.jd.lib.matrixar;

import android.view.View;

final class RetryClickListener implements View.OnClickListener {
    
    final ARMarkerController controller;

    RetryClickListener(ARMarkerController controller) {
        this.controller = controller;
    }
    
    @Override
    public final void onClick(View v) {
        controller.checkResources();
    }
    
}
