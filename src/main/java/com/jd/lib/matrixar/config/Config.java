package com.jd.lib.matrixar.config;

import android.content.res.Resources;

/**
 * Constants shared by the scan, AR, capture and share screens, and the server setting.
 */
public final class Config {
    public static final boolean DEBUG = false;

    /** Base URL of the backend (config, recognition, files, share upload, reports). */
    public static String serverUrl = "http://127.0.0.1:8866/";

    // MainFragment handler messages
    public static final int MSG_HIDE_SCAN_ANIM = 1;
    public static final int MSG_SHOW_TIP = 2;
    public static final int MSG_RESUME_TIMEOUT = 3;
    public static final int MSG_RESTART_SCAN = 4;
    // ARSurfaceView: delayed stop after a target is lost
    public static final int MSG_STOP = 5;
    // ShareActivity worker messages
    public static final int msgSaveAlbum = 6;
    public static final int msgUpload = 7;

    /** ms from onResume to ResumeRunnable. */
    public static final long RESUME_DELAY = 300L;
    /** Longest recording, ms. */
    public static final int RECORD_DURATION = 10 * 1000;
    /** ms without a recognition result before the "recognize_failed" toast. */
    public static final long scanTimeout = 10 * 1000L;

    public static final String KEY_SCAN_COUNT = "matrixar_scan_count";
    public static final String KEY_ACTIVITY_SHOWN = "matrixar_activity_shown";

    /** The capture is written to FileUtil.getSavePath(context) + suffix. */
    public static final String STORAGE_DIR = "/ar_capture";
    public static final String IMAGE_SUFFIX = ".jpg";
    public static final String VIDEO_SUFFIX = ".mp4";

    // Photo request state of the XView page
    public static final int PHOTO_IDLE = 0;
    public static final int PHOTO_PENDING = 1;
    public static final int PHOTO_SENDING = 2;

    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    /** Watermark margins from the right and bottom edges, dp. */
    public static final int waterMarkMarginX = 10;
    public static final int waterMarkMarginY = 10;

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
