// Stand-in for the AR engine's 3D model view: keeps the model state (loaded, shown, matrix,
// animation time) and plays the model's sound; it draws nothing.
package com.hiar.sdk.widget;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ARView {
    private static final String TAG = "ARView";
    /** Length of a model's animation, ms. */
    static final long ANIMATION_LENGTH = 5000L;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /** Loaded model path -> its model matrix. */
    private final Map<String, float[]> models = new HashMap<String, float[]>();
    private String shownModel;
    private long animationStart = -1;
    private boolean animationLoop = false;
    private int width, height;
    private float[] cameraProject;

    public ARView(android.content.Context context) {
    }

    public void createView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCameraInfo(float[] project) {
        cameraProject = project.clone();
    }

    /** The stand-in draws nothing. */
    public void onDraw() {
    }

    /** True once a non-looping animation has run ANIMATION_LENGTH ms. */
    public boolean getAnimationIsEnd() {
        return animationStart >= 0 && !animationLoop
                && SystemClock.uptimeMillis() - animationStart >= ANIMATION_LENGTH;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void hideModel(String path) {
        if (path != null && path.equals(shownModel)) shownModel = null;
    }

    public void setAnimationIsLoop(boolean loop) {
        animationLoop = loop;
    }

    /** Plays the file once prepared; a failure is logged and leaves the player idle. */
    public void playSound(String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playSound(" + path + ") failed: " + e);
            mediaPlayer.reset();
        }
    }

    /** Reads the model file (the password is not needed by the stand-in) and starts its animation. */
    public void loadModel(String path, String password) {
        try {
            Files.readAllBytes(Paths.get(path));
            models.put(path, new float[16]);
            animationStart = SystemClock.uptimeMillis();
        } catch (IOException e) {
            Log.e(TAG, "loadModel(" + path + ") failed: " + e);
        }
    }

    public void showModel(String path) {
        if (models.containsKey(path)) shownModel = path;
    }

    /** Shows the model and starts its animation again. */
    public void playModel(String path) {
        if (models.containsKey(path)) {
            shownModel = path;
            animationStart = SystemClock.uptimeMillis();
        }
    }

    public void updateModel(String path, float[] matrix) {
        if (models.containsKey(path)) models.put(path, matrix.clone());
    }
}
