// Stand-in for the AR engine's video widget: plays a video file with a MediaPlayer and keeps
// its placement; it draws nothing.
package com.hiar.sdk.widget;

import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.util.Log;

public class Video extends Widget {
    private static final String TAG = "Video";

    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener completionListener;
    private String path;
    private volatile boolean ready = false;
    private boolean fitToDraw = false;
    private float width = 1f, height = 1f;
    private final float[] parentMV = new float[16];
    private final float[] mvp = new float[16];

    public Video() {
        Matrix.setIdentityM(parentMV, 0);
    }

    /** Releases the player and forgets the data source. */
    public void reset() {
        if (player != null) player.release();
        player = null;
        path = null;
        ready = false;
        fitToDraw = false;
    }

    public void setVideoCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setFitToDraw(boolean fit) {
        fitToDraw = fit;
    }

    public boolean fitToDraw() {
        return fitToDraw;
    }

    /** Prepares a player for the file, which starts playing when prepared. Failures are logged. */
    public void setDataSource(String path) {
        reset();
        this.path = path;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ready = true;
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                MediaPlayer.OnCompletionListener listener = completionListener;
                if (listener != null) listener.onCompletion(mp);
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "setDataSource(" + path + ") failed: " + e);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public String GetVideoPath() {
        return path;
    }

    public void play() {
        if (ready && !player.isPlaying()) player.start();
    }

    public void pause() {
        if (isPlaying()) player.pause();
    }

    /** Stops playback; the player must be prepared again, so the video is no longer ready. */
    public void stop() {
        if (ready) player.stop();
        ready = false;
    }

    public boolean isPlaying() {
        return ready && player.isPlaying();
    }

    /** Stand-in draw: computes the video's matrix (projection x parent x size) and draws nothing. */
    public void draw() {
        float[] m = new float[16];
        Matrix.scaleM(m, 0, parentMV, 0, width, height, 1f);
        synchronized (projectMatrix) {
            Matrix.multiplyMM(mvp, 0, projectMatrix, 0, m, 0);
        }
    }

    public void setParentMVMatirx(float[] matrix) {
        System.arraycopy(matrix, 0, parentMV, 0, 16);
    }
}
