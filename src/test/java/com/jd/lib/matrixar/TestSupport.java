package com.jd.lib.matrixar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Looper;

import com.jd.lib.matrixar.config.Config;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Shared by the tests: the backend stand-in on this machine, waiting, camera frames from pictures and their JPEGs. */
final class TestSupport {
    private static BackendServer server;

    /** Luma to grey JPEG (Robolectric's YuvImage encodes nothing); notes quality and calls, waits for gate. */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuv {
        static volatile int quality, calls;
        static volatile CountDownLatch gate = new CountDownLatch(0);
        @RealObject YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect r, int q, OutputStream out) throws Exception {
            quality = q;
            calls++;
            gate.await(10, TimeUnit.SECONDS);
            int w = real.getWidth(), h = real.getHeight();
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                px[i] = 0xff000000 | (real.getYuvData()[i] & 0xff) * 0x10101;
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, q, out);
        }
    }

    /** Starts the backend once per JVM on a free local port and points the app's one setting at it. */
    static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
        }
        Config.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
        return server;
    }

    /** Runs the main looper until the condition holds (background HTTP and GL threads post to it). */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** A PGM picture of stubs/backend/data as its width, height and grey bytes. */
    static int[][] pgm(String name) throws IOException {
        byte[] b = Files.readAllBytes(new File("stubs/backend/data/" + name).toPath());
        String[] head = new String(b, 0, 64, "ISO-8859-1").split("\\s+", 5);
        int w = Integer.parseInt(head[1]);
        int h = Integer.parseInt(head[2]);
        int[][] px = new int[h][w];
        int start = b.length - w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y][x] = b[start + y * w + x] & 0xff;
            }
        }
        return px;
    }

    /** An NV21 frame whose centred square shows the picture (nearest pixel), grey elsewhere. */
    static byte[] frame(int[][] picture, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        int side = Math.min(width, height);
        int x0 = (width - side) / 2;
        int y0 = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int[] row = picture[y * picture.length / side];
                nv21[(y0 + y) * width + x0 + x] = (byte) row[x * row.length / side];
            }
        }
        return nv21;
    }
}
