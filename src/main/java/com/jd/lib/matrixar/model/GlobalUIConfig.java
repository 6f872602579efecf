/*
 * Builds the scan page settings from a server JSON object with optString and optInt, so a missing
 * key never throws and only leaves a default value.
 */
package com.jd.lib.matrixar.model;

import org.json.JSONObject;

/**
 * Scan page settings from the server: the advert and guide images with their links, and the scan
 * restart delay (ms).
 */
public class GlobalUIConfig {
    public String img_url;
    public String redirect_url;
    public String default_img_url;
    public String default_redirect_url;
    public int scanning_delay;

    public static GlobalUIConfig fromJson(JSONObject json) {
        GlobalUIConfig config = new GlobalUIConfig();
        // A missing URL key reads as an empty string, not null.
        config.img_url = json.optString("img_url");
        config.redirect_url = json.optString("redirect_url");
        config.default_img_url = json.optString("default_img_url");
        config.default_redirect_url = json.optString("default_redirect_url");
        // optInt gives 0 for a missing or non-numeric value, while a numeric string such as "500"
        // becomes 500.
        config.scanning_delay = json.optInt("scanning_delay");
        return config;
    }

    @Override
    public String toString() {
        return "GlobalUIConfig{img_url=" + img_url + ", redirect_url=" + redirect_url
                + ", default_img_url=" + default_img_url + ", default_redirect_url=" + default_redirect_url
                + ", scanning_delay=" + scanning_delay + "}";
    }
}
