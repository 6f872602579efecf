package com.jd.lib.matrixar.model;

import android.os.Environment;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One marker of an AR activity: the URLs of its marker picture (image_feature), its content (a 3D
 * model or a video) and an optional sound, and where they are stored on the device.
 */
public class MarkerInfo {
    public String model;
    public String image_feature;
    public String sound;

    private String modelId;
    /** 1: 3D model, 2: video. */
    private int modelType;

    public static MarkerInfo fromJson(JSONObject json) {
        MarkerInfo info = new MarkerInfo();
        info.model = json.optString("model");
        info.image_feature = json.optString("image_feature");
        info.sound = json.optString("sound");
        info.modelId = json.optString("model_id");
        info.modelType = json.optInt("model_type", 1);
        return info;
    }

    public String getModelId() {
        return modelId;
    }

    public boolean isVideo() {
        return modelType == 2;
    }

    /** Folder of an activity's files, ending with "/". */
    public static String getPath(long activityId) {
        return Environment.getExternalStorageDirectory().getPath() + "/MatrixAR/" + activityId + "/";
    }

    public String getModelFileName(long activityId) {
        return getPath(activityId) + modelId + "_model" + extension(model);
    }

    /** The marker file is named after the model id, as the AR engine names its targets by file name. */
    public String getMarkerFileName(long activityId) {
        return getPath(activityId) + modelId + extension(image_feature);
    }

    /** null when the marker has no sound. */
    public String getSoundFileName(long activityId) {
        if (TextUtils.isEmpty(sound)) {
            return null;
        }
        return getPath(activityId) + modelId + "_sound" + extension(sound);
    }

    /** The extension of the URL's file name with its dot, e.g. ".pgm", or "" when it has none. */
    private static String extension(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }
}
