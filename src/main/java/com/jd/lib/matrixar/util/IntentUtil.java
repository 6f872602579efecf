package com.jd.lib.matrixar.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jd.lib.matrixar.task.TaskExecutor;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers for intent extras, camera frames, sizes and file names.
 */
public final class IntentUtil {

    /** Size of the camera preview frames the scanner works on. */
    public static final class ScanParams {
        public int width;
        public int height;

        public ScanParams(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Receives the bytes of a finished job on the main thread. */
    public abstract static class ByteArrayCallback {
        public abstract void onResult(byte[] data);
    }

    /**
     * Reads an int, long or numeric string extra as a long; -1 for a null bundle, a missing key or
     * a value that is not a number.
     */
    public static long getLong(Bundle bundle, String key) {
        if (bundle == null || !bundle.containsKey(key)) {
            return -1;
        }
        Object value = bundle.get(key);
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                Logger.error("IntentUtil::getLong()bad number " + key + "=" + value);
            }
        }
        return -1;
    }

    /**
     * Encodes an NV21 frame as a JPEG on a background thread and hands it to cb on the main thread.
     * A failed encode hands over an empty array, so the request still ends.
     */
    public static void compressFrame(final byte[] nv21, final int width, final int height,
                                     final int quality, final ByteArrayCallback cb) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                byte[] jpeg;
                try {
                    YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
                    jpeg = out.toByteArray();
                } catch (Exception e) {
                    Logger.error("IntentUtil::compressFrame()e=" + e);
                    jpeg = new byte[0];
                }
                final byte[] result = jpeg;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(result);
                    }
                });
            }
        });
    }

    /** Converts dp to whole pixels with the context's screen density. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The current local time as "yyyyMMdd_HHmmss", for file names. */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
