/*
 * When the player is prepared, it logs and turns on looping so the video repeats; it does not
 * start playback itself.
 */
package com.jd.lib.matrixar;

import android.media.MediaPlayer;

import com.jd.lib.matrixar.util.Logger;

// Video preparation listener
final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final ShareActivity activity;

    VideoPreparedListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        Logger.debug("ShareActivity:playVideo()onPrepared()");
        mediaPlayer.setLooping(true);
    }
}
