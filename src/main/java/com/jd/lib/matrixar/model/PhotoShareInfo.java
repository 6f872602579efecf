package com.jd.lib.matrixar.model;

import org.json.JSONObject;

/**
 * The server's answer to a share upload: the link to the uploaded photo or video and the texts and
 * image of the share panel.
 */
public class PhotoShareInfo {
    public String share_url;
    public String share_title;
    public String share_desc;
    public String share_image;

    public static PhotoShareInfo fromJson(JSONObject json) {
        PhotoShareInfo info = new PhotoShareInfo();
        info.share_url = json.optString("share_url");
        info.share_title = json.optString("share_title");
        info.share_desc = json.optString("share_desc");
        info.share_image = json.optString("share_image");
        return info;
    }
}
