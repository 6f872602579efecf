/*
 * Turns one camera preview frame in NV21 format into a 256-by-256 JPEG and uploads it. run encodes
 * the frame to JPEG at full quality using the width and height in policy.scanParams, then decodes
 * that back into a bitmap. It cuts the centred square, gives it a quarter turn when the frame is
 * wider than tall, scales it and re-encodes it. The result goes to DownloadManager.upload with the
 * policy's activity and callback. Any exception is only logged, so nothing is uploaded on failure.
 */
package com.jd.lib.matrixar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.jd.lib.matrixar.util.DownloadManager;
import com.jd.lib.matrixar.util.Logger;

import java.io.ByteArrayOutputStream;

// Task to convert raw frame to JPEG
final class FrameToJpegTask implements Runnable {
    final MotionScanner policy;
    final byte[] frameData;

    FrameToJpegTask(MotionScanner policy, byte[] frameData) {
        this.policy = policy;
        this.frameData = frameData;
    }

    @Override
    public final void run() {
        try {
            YuvImage yuvImage = new YuvImage(this.frameData, ImageFormat.NV21,
                    policy.scanParams.width, policy.scanParams.height, null);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, policy.scanParams.width, policy.scanParams.height),
                    100, outputStream);
            byte[] jpegData = outputStream.toByteArray();

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel, half of the default ARGB_8888, and the decoded
            // frame carries no alpha to lose.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, opt);

            // Crop bitmap to a square, rotate landscape frames and scale to 256
            Matrix matrix = new Matrix();
            Bitmap cropped;
            // Example: a 1280x720 frame takes this branch. The square starts at x=(1280-720)/2=280
            // and is 720 pixels wide. The matrix scales by 256/720, giving 256x256 after the
            // quarter turn. A frame with equal sides falls to the else branch with a zero offset.
            if (bmp.getWidth() > bmp.getHeight()) {
                matrix.preRotate(90f);
                matrix.postScale(256.0F / bmp.getHeight(),
                        256.0F / bmp.getHeight());
                cropped = Bitmap.createBitmap(bmp,
                        (bmp.getWidth() - bmp.getHeight()) / 2, 0,
                        bmp.getHeight(), bmp.getHeight(), matrix, true);
            } else {
                matrix.postScale(256.0F / bmp.getWidth(),
                        256.0F / bmp.getWidth());
                cropped = Bitmap.createBitmap(bmp, 0,
                        (bmp.getHeight() - bmp.getWidth()) / 2,
                        bmp.getWidth(), bmp.getWidth(), matrix, true);
            }
            // The source bitmap is no longer read after the crop; only cropped is used from here.
            bmp.recycle();

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            cropped.recycle();
            jpegData = outStream.toByteArray();

            // Upload frame data
            DownloadManager.upload(policy.activity, jpegData, -1L, policy.callback);
        } catch (Exception t) {
            Logger.error(t.toString());
            t.printStackTrace();
        }
    }
}
