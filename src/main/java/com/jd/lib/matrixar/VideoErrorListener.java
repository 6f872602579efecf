/*
 * Logs playback errors with their what and extra codes and returns true, which tells MediaPlayer
 * the error is handled, so its completion listener is not called afterwards.
 */
package com.jd.lib.matrixar;

import android.media.MediaPlayer;

import com.jd.lib.matrixar.util.Logger;

// Video playback error listener
final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    final ShareActivity activity;

    VideoErrorListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.debug("ShareActivity:playVideo()onError()what =" + what + ";extra=" + extra);
        return true;
    }
}
