package com.jd.lib.matrixar.util;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends usage events to the server's report endpoint, one at a time in order, without blocking
 * the caller. A failed report is only logged.
 */
public final class ReportUtil {
    // User actions
    public static final int TYPE_ADVERT_CLICK = 1;
    public static final int TYPE_GUIDE_CLICK = 2;
    public static final int TYPE_TAKE_PHOTO = 3;
    public static final int TYPE_START_RECORD = 4;
    public static final int TYPE_STOP_RECORD = 5;
    public static final int TYPE_GOTO_ACTIVITY = 6;

    // Events
    /** The scan page was shown. */
    private static final int EVENT_PAGE_SHOWN = 100;
    public static final int EVENT_ACTIVITY = 101;
    public static final int EVENT_MARKER = 102;
    public static final int EVENT_XVIEW_DISPLAYED = 103;
    public static final int EVENT_SAVE = 104;
    public static final int EVENT_SHARE = 105;
    public static final int EVENT_RESCAN = 106;

    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private ReportUtil() {
    }

    /** The scan page was resumed; activityId is positive in the AR flow. */
    public static void report(Context context, long activityId) {
        report(context, EVENT_PAGE_SHOWN, "", activityId, activityId > 0);
    }

    /** The scan page was shown again after being hidden. */
    public static void report(Context context, boolean isArFlow) {
        report(context, EVENT_PAGE_SHOWN, "", -1L, isArFlow);
    }

    public static void report(Context context, int type, String text, long id) {
        report(context, type, text, id, false);
    }

    /**
     * Sends the event: its type, a url or text, an id (activity id, status or time) and a flag
     * (usually whether the AR flow is running).
     */
    public static void report(Context context, final int type, final String text, final long id,
            final boolean flag) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject event = new JSONObject();
                    event.put("type", type);
                    event.put("text", text != null ? text : "");
                    event.put("id", id);
                    event.put("flag", flag);
                    DownloadManager.request("report", event.toString().getBytes(StandardCharsets.UTF_8),
                            "application/json");
                } catch (Exception e) {
                    Logger.error("ReportUtil::report(" + type + ") failed, e=" + e);
                }
            }
        });
    }
}
