/*
 * When media playback completes and no render is running, sends the fragment to the activity with
 * the argument "auto"; loadActivity installs it when redirect is 1.
 */
package com.jd.lib.matrixar;

import android.media.MediaPlayer;

import com.jd.lib.matrixar.util.Logger;

final class AutoPlayCompletionListener implements MediaPlayer.OnCompletionListener {
    
    final ARMarkerController controller;
    AutoPlayCompletionListener ( ARMarkerController controller) {
        this.controller = controller;
    }
    
    @Override
    public final void onCompletion(MediaPlayer mp) {
        Logger.info("Maker::onCompletion()");
        if(!controller.isRendering())controller.fragment.gotoActivity("auto");
    }
    
}
