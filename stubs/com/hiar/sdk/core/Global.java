// Stand-in for the AR engine's camera calibration: plain perspective projection matrices.
package com.hiar.sdk.core;

import android.opengl.Matrix;

public class Global {
    /**
     * Vertical field of view, degrees: tan(fov / 2) = 0.5, so a target of side s at z = -s fills
     * the picture's height.
     */
    private static final float FOV_Y = 53.13f;
    private static final float NEAR = 1f;
    private static final float FAR = 10000f;

    private static final float[] originProject = identity();
    private static final float[] glProject = identity();

    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /** Sets the origin projection for camera pictures of width x height. */
    public static synchronized void getCalibInfo(int width, int height) {
        Matrix.perspectiveM(originProject, 0, FOV_Y, (float) width / height, NEAR, FAR);
    }

    /**
     * Sets the GL projection: {@code origin} scaled so that the camera picture fills the view, as
     * the background does (the overflowing side is cropped).
     */
    public static synchronized void resizeProjectMatrix(int calibWidth, int calibHeight, int viewWidth,
            int viewHeight, float[] origin) {
        System.arraycopy(origin, 0, glProject, 0, 16);
        if (calibWidth <= 0 || calibHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;
        float scale = Math.max((float) viewWidth / calibWidth, (float) viewHeight / calibHeight);
        float[] s = identity();
        Matrix.scaleM(s, 0, calibWidth * scale / viewWidth, calibHeight * scale / viewHeight, 1f);
        Matrix.multiplyMM(glProject, 0, s, 0, origin, 0);
    }

    public static synchronized float[] getOriginProject() {
        return originProject.clone();
    }

    public static synchronized float[] getGLProject() {
        return glProject.clone();
    }
}
