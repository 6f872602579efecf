// Stand-in for the shop app's network utilities: the active network type.
package com.weltetia.jdsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weltetia.common.auraSetting.AuraGlobalSetting;

public final class NetUtils {
    private NetUtils() {
    }

    /** "wifi", "mobile" (any other connected type) or "none". */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AuraGlobalSetting.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
