package com.jd.lib.matrixar.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.model.ActivityInfo;
import com.jd.lib.matrixar.model.GlobalUIConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the backend at Config.serverUrl: the scan page config, activity recognition and the
 * activities' files. The work runs in the background; every result reaches its callback on the
 * main thread.
 */
public final class DownloadManager {
    /**
     * Result of a request, delivered on the main thread: onEnd with the result (type T), or onError.
     */
    public abstract static class DownloadCallback<T> {
        public abstract void onEnd(Object result);

        public abstract void onError(Exception e);
    }

    /** A file download; once cancelled, it stops and its callback is not called. */
    private static final class DownloadTask implements Runnable {
        final String url;
        final String path;
        final DownloadCallback<?> callback;
        volatile boolean cancelled = false;

        DownloadTask(String url, String path, DownloadCallback<?> callback) {
            this.url = url;
            this.path = path;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object result = path;
            File temp = new File(path + ".tmp");
            try {
                if (cancelled) {
                    return;
                }
                File file = new File(path);
                file.getParentFile().mkdirs();
                HttpURLConnection conn = open(url, null, null);
                try {
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        while (!cancelled && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                } finally {
                    conn.disconnect();
                }
                if (cancelled) {
                    temp.delete();
                    return;
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("cannot rename " + temp + " to " + file);
                }
                Logger.info("DownloadManager::downloaded " + url + " to " + path);
            } catch (Exception e) {
                Logger.error("DownloadManager::download " + url + " failed, e=" + e);
                temp.delete();
                result = e;
            }
            final Object end = result;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (downloads) {
                        downloads.remove(DownloadTask.this);
                    }
                    if (cancelled) {
                        return;
                    }
                    if (end instanceof Exception) {
                        callback.onError((Exception) end);
                    } else {
                        callback.onEnd(end);
                    }
                }
            });
        }
    }

    private static final int TIMEOUT = 15 * 1000;

    static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private static final List<DownloadTask> downloads = new ArrayList<DownloadTask>();

    private DownloadManager() {
    }

    /** Fetches the scan page config; onEnd gets a GlobalUIConfig, or null when the server has none. */
    public static void checkAndDownload(Context context, final DownloadCallback<?> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] answer = request("config", null, null);
                    JSONObject json = new JSONObject(new String(answer, StandardCharsets.UTF_8));
                    deliver(callback, json.length() == 0 ? null : GlobalUIConfig.fromJson(json), null);
                } catch (Exception e) {
                    deliver(callback, null, e);
                }
            }
        });
    }

    /**
     * Asks the server which activity this is; onEnd gets an ActivityInfo. A still frame is sent as
     * a JPEG with activityId -1; in the AR flow the image is null and the activity id is given.
     */
    public static void upload(Context context, final byte[] jpeg, final long activityId,
            final DownloadCallback<?> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] body = jpeg != null ? jpeg : new byte[0];
                    byte[] answer = request("recognize?activity_id=" + activityId, body, "image/jpeg");
                    JSONObject json = new JSONObject(new String(answer, StandardCharsets.UTF_8));
                    ActivityInfo info = ActivityInfo.fromJson(json);
                    Logger.info("DownloadManager::upload() result=" + info);
                    deliver(callback, info, null);
                } catch (Exception e) {
                    deliver(callback, null, e);
                }
            }
        });
    }

    /**
     * Downloads url into path (its folder is created); onEnd gets the path. The file appears only
     * when it is complete.
     */
    public static void download(String url, String path, DownloadCallback<?> callback) {
        DownloadTask task = new DownloadTask(url, path, callback);
        synchronized (downloads) {
            downloads.add(task);
        }
        executor.execute(task);
    }

    /** Stops the pending and running downloads; their callbacks are not called. */
    public static void cancelAll() {
        synchronized (downloads) {
            for (DownloadTask task : downloads) {
                task.cancelled = true;
            }
            downloads.clear();
        }
    }

    /** Posts the result (or the error, when e is not null) to the callback on the main thread. */
    public static void deliver(final DownloadCallback<?> callback, final Object result, final Exception e) {
        if (e != null) {
            Logger.error("DownloadManager request failed, e=" + e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    callback.onError(e);
                } else {
                    callback.onEnd(result);
                }
            }
        });
    }

    /**
     * Sends a request to Config.serverUrl + path (a POST of body when body is not null) and returns
     * the answer.
     */
    static byte[] request(String path, byte[] body, String contentType) throws IOException {
        HttpURLConnection conn = open(Config.serverUrl + path, body, contentType);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtil.copy(in, out);
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /** Opens the connection and sends the body; an HTTP error status throws. */
    private static HttpURLConnection open(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        int code = conn.getResponseCode();
        if (code >= 400) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }
}
