// Stand-in for the AR engine's drawable base: holds the projection matrix shared by its widgets.
package com.hiar.sdk.widget;

import android.opengl.Matrix;

public class Widget {
    protected static final float[] projectMatrix = new float[16];

    static {
        Matrix.setIdentityM(projectMatrix, 0);
    }

    public static void setProjectMatrix(float[] matrix) {
        synchronized (projectMatrix) {
            System.arraycopy(matrix, 0, projectMatrix, 0, 16);
        }
    }
}
