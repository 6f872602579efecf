package com.jd.lib.matrixar.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to a recognition: whether an activity was found and, if so, the activity.
 * activity_type 1 is an AR marker activity (data holds its markers), 2 a web page (xview_url);
 * activity_status -1 or -2 means it has ended.
 */
public class ActivityInfo {
    public boolean detect_result;
    public int activity_id;
    public int activity_status;
    public int activity_type;
    /** 1: start a new scan when the video ends. */
    public int redirect;
    public String msgUrl;
    public String xview_url;
    public String activity_url;
    public String activity_icon;
    public String left_activity_url;
    public String left_activity_icon;
    public String right_activity_url;
    public String right_activity_icon;
    public List<MarkerInfo> data;

    public static ActivityInfo fromJson(JSONObject json) {
        ActivityInfo info = new ActivityInfo();
        info.detect_result = json.optBoolean("detect_result");
        info.activity_id = json.optInt("activity_id", -1);
        info.activity_status = json.optInt("activity_status");
        info.activity_type = json.optInt("activity_type");
        info.redirect = json.optInt("redirect");
        info.msgUrl = json.optString("msgUrl");
        info.xview_url = json.optString("xview_url");
        info.activity_url = json.optString("activity_url");
        info.activity_icon = json.optString("activity_icon");
        info.left_activity_url = json.optString("left_activity_url");
        info.left_activity_icon = json.optString("left_activity_icon");
        info.right_activity_url = json.optString("right_activity_url");
        info.right_activity_icon = json.optString("right_activity_icon");
        JSONArray markers = json.optJSONArray("data");
        if (markers != null) {
            info.data = new ArrayList<MarkerInfo>();
            for (int i = 0; i < markers.length(); i++) {
                info.data.add(MarkerInfo.fromJson(markers.optJSONObject(i)));
            }
        }
        return info;
    }

    /**
     * True when there is no usable marker data: no markers, or a marker without its model or marker
     * picture URL. Only a type 1 activity has markers; the caller checks the type.
     */
    public boolean invalid() {
        if (data == null || data.isEmpty()) {
            return true;
        }
        for (MarkerInfo marker : data) {
            if (TextUtils.isEmpty(marker.model) || TextUtils.isEmpty(marker.image_feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ActivityInfo{detect_result=" + detect_result + ", activity_id=" + activity_id
                + ", activity_status=" + activity_status + ", activity_type=" + activity_type
                + ", redirect=" + redirect + ", xview_url=" + xview_url
                + ", markers=" + (data == null ? "null" : String.valueOf(data.size())) + "}";
    }
}
