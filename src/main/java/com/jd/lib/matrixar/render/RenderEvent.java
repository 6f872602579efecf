package com.jd.lib.matrixar.render;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * GL output of ARSurfaceView: the EGL config, the watermark overlay and the recording of the drawn
 * frames (read back with glReadPixels, H.264 through MediaCodec, MediaMuxer) to the storage path +
 * Config.VIDEO_SUFFIX. Everything but isReady() and destroy() runs on the GL thread.
 */
public final class RenderEvent {

    /** Told on the GL thread when a recording has started and after reset() closed its file. */
    public interface RenderEventListener {
        void onStarted();
        void onFinished();
    }

    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000L;

    private static int width;
    private static int height;
    private static String storagePath;
    private static long frameTimeNs;

    private static volatile boolean recording = false;
    private static RenderEventListener listener;
    private static MediaCodec encoder;
    private static MediaMuxer muxer;
    private static int track;
    private static boolean muxerStarted;
    private static long startNs;
    private static long lastPtsUs;
    // size read back from the frame and size of the video (half of it, in 16 pixel steps)
    private static int readWidth;
    private static int readHeight;
    private static int videoWidth;
    private static int videoHeight;
    private static ByteBuffer pixels;
    private static byte[] yuv;
    private static final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private RenderEvent() {
    }

    /** RGBA8888 with a 16 bit depth buffer, for OpenGL ES 2. */
    public static GLSurfaceView.EGLConfigChooser chooseEglConfig() {
        return new ConfigChooser();
    }

    private static final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private static final int EGL_OPENGL_ES2_BIT = 4;

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
            int[] count = new int[1];
            egl.eglChooseConfig(display, attribs, null, 0, count);
            if (count[0] <= 0) {
                Logger.error("RenderEvent::chooseConfig() no EGL config");
                return null;
            }
            EGLConfig[] configs = new EGLConfig[count[0]];
            egl.eglChooseConfig(display, attribs, configs, configs.length, count);
            return configs[0];
        }
    }

    /** The surface size, read back while recording. */
    public static synchronized void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Path prefix of the video; the file is path + Config.VIDEO_SUFFIX. */
    public static synchronized void setStoragePath(String path) {
        storagePath = path;
    }

    /** Start of a frame: its presentation time, should it be recorded. */
    public static synchronized void beginFrame() {
        frameTimeNs = System.nanoTime();
    }

    /** Draws the watermark; while recording, hands the finished frame to the encoder. */
    public static synchronized void drawOverlay(WaterMark waterMark) {
        if (waterMark != null) {
            waterMark.draw();
        }
        if (!recording) {
            return;
        }
        try {
            encodeFrame();
            drain(false);
        } catch (Exception e) {
            Logger.error("RenderEvent::drawOverlay() encoding failed: " + e);
        }
    }

    /** True while a recording runs. */
    public static boolean isReady() {
        return recording;
    }

    /** Starts recording the drawn frames, then tells the listener. Nothing if one runs already. */
    public static synchronized void runOnRender(RenderEventListener eventListener) {
        if (recording) {
            Logger.error("RenderEvent::runOnRender() already recording");
            return;
        }
        if (storagePath == null) {
            Logger.error("RenderEvent::runOnRender() no storage path");
            return;
        }
        readWidth = width > 0 ? width : Config.screenWidth;
        readHeight = height > 0 ? height : Config.getScreenHeight();
        // Half size keeps the per-frame conversion cheap; encoders like multiples of 16.
        videoWidth = Math.max(16, readWidth / 2 & ~15);
        videoHeight = Math.max(16, readHeight / 2 & ~15);
        String path = storagePath + Config.VIDEO_SUFFIX;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            file.delete();
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoWidth * videoHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            pixels = ByteBuffer.allocateDirect(readWidth * readHeight * 4);
            yuv = new byte[videoWidth * videoHeight * 3 / 2];
        } catch (Exception e) {
            Logger.error("RenderEvent::runOnRender() cannot record: " + e);
            release();
            return;
        }
        track = -1;
        muxerStarted = false;
        startNs = System.nanoTime();
        lastPtsUs = -1;
        listener = eventListener;
        recording = true;
        Logger.info("RenderEvent::runOnRender() recording " + path + " " + videoWidth + "x" + videoHeight);
        if (eventListener != null) {
            eventListener.onStarted();
        }
    }

    /** Ends a running recording: closes the video file, then tells the listener. */
    public static synchronized void reset() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, nextPtsUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
        } catch (Exception e) {
            Logger.error("RenderEvent::reset() " + e);
        }
        release();
        RenderEventListener finished = listener;
        listener = null;
        Logger.info("RenderEvent::reset() recording finished");
        if (finished != null) {
            finished.onFinished();
        }
    }

    /** The surface is gone: a running recording is closed with what it has, unannounced. */
    public static synchronized void destroy() {
        recording = false;
        listener = null;
        release();
    }

    /** Reads the frame and queues it, as NV12 and turned upright, to the encoder. */
    private static void encodeFrame() {
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            Logger.debug("RenderEvent::encodeFrame() encoder busy, frame dropped");
            return;
        }
        ByteBuffer input = encoder.getInputBuffer(index);
        pixels.clear();
        GLES20.glReadPixels(0, 0, readWidth, readHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int uv = videoWidth * videoHeight;
        for (int y = 0; y < videoHeight; y++) {
            // GL rows run bottom-up.
            int row = (readHeight - 1 - y * readHeight / videoHeight) * readWidth;
            for (int x = 0; x < videoWidth; x++) {
                int i = (row + x * readWidth / videoWidth) * 4;
                int r = pixels.get(i) & 0xff;
                int g = pixels.get(i + 1) & 0xff;
                int b = pixels.get(i + 2) & 0xff;
                yuv[y * videoWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        input.clear();
        input.put(yuv);
        encoder.queueInputBuffer(index, 0, yuv.length, nextPtsUs(), 0);
    }

    /** Presentation time of the current frame, from System.nanoTime, always increasing. */
    private static long nextPtsUs() {
        long now = frameTimeNs > startNs ? frameTimeNs : System.nanoTime();
        lastPtsUs = Math.max((now - startNs) / 1000, lastPtsUs + 1);
        return lastPtsUs;
    }

    /** Moves the encoded output to the muxer; at the end, waits (bounded) for end of stream. */
    private static void drain(boolean end) {
        int waits = 0;
        while (waits < 100) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, end ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) {
                    return;
                }
                waits++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && bufferInfo.size > 0 && muxerStarted && output != null) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(track, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
        Logger.error("RenderEvent::drain() no end of stream");
    }

    private static void release() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                Logger.error("RenderEvent::release() encoder " + e);
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Logger.error("RenderEvent::release() muxer " + e);
            }
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
        pixels = null;
        yuv = null;
    }
}
