package com.jd.lib.matrixar.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.FileUtil;
import com.jd.lib.matrixar.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Screenshot of the GL frame, saved as the photo that the share screen opens.
 */
public final class RenderParams {

    /** Told on the GL thread with the saved JPEG's path, or null when the capture failed. */
    public interface RenderParamsListener {
        void onCaptured(String path);
    }

    private RenderParams() {
    }

    /**
     * Reads width x height pixels of the current frame, turns them upright (GL rows run bottom-up)
     * and saves them as FileUtil.getSavePath(context) + Config.IMAGE_SUFFIX. GL thread.
     */
    public static void captureScreen(Context context, int width, int height, RenderParamsListener listener) {
        String path = null;
        Bitmap frame = null;
        Bitmap upright = null;
        try {
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            // ARGB_8888 keeps its pixels as R, G, B, A bytes, the order glReadPixels wrote.
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(pixels);
            // The frame's alpha is whatever the draws left in it; the photo is opaque.
            frame.setHasAlpha(false);
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            upright = Bitmap.createBitmap(frame, 0, 0, width, height, flip, false);

            File file = new File(FileUtil.getSavePath(context) + Config.IMAGE_SUFFIX);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                if (!upright.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("JPEG encoding failed");
                }
            } finally {
                out.close();
            }
            path = file.getPath();
            Logger.info("RenderParams::captureScreen() saved " + path);
        } catch (Exception e) {
            Logger.error("RenderParams::captureScreen() failed: " + e);
        } finally {
            if (upright != null && upright != frame) {
                upright.recycle();
            }
            if (frame != null) {
                frame.recycle();
            }
        }
        if (listener != null) {
            listener.onCaptured(path);
        }
    }
}
