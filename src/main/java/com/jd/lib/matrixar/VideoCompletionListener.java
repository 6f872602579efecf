/*
 * Logs the end of video playback and changes no player or activity state.
 */
package com.jd.lib.matrixar;

import android.media.MediaPlayer;

import com.jd.lib.matrixar.util.Logger;

// Video playback completion listener
final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final ShareActivity activity;

    VideoCompletionListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Logger.debug("ShareActivity:playVideo()onCompletion()");
    }
}
