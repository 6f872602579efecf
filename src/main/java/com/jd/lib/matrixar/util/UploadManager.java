package com.jd.lib.matrixar.util;

import android.content.Context;

import com.jd.lib.matrixar.model.PhotoShareInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Uploads a photo, or a video with its thumbnail, for sharing; the server answers where the upload
 * can be seen.
 */
public final class UploadManager {
    private static UploadManager instance;

    private UploadManager() {
    }

    public static synchronized UploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * Sends the image followed by the video (null for a photo) in one request; onEnd gets a
     * PhotoShareInfo on the main thread.
     */
    public void upload(final int activityId, final byte[] video, final byte[] image,
            final DownloadManager.DownloadCallback<?> callback) {
        DownloadManager.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int videoSize = video != null ? video.length : 0;
                    byte[] body = new byte[image.length + videoSize];
                    System.arraycopy(image, 0, body, 0, image.length);
                    if (video != null) {
                        System.arraycopy(video, 0, body, image.length, videoSize);
                    }
                    byte[] answer = DownloadManager.request("share?activity_id=" + activityId
                            + "&image_size=" + image.length, body, "application/octet-stream");
                    JSONObject json = new JSONObject(new String(answer, StandardCharsets.UTF_8));
                    DownloadManager.deliver(callback, PhotoShareInfo.fromJson(json), null);
                } catch (Exception e) {
                    DownloadManager.deliver(callback, null, e);
                }
            }
        });
    }
}
