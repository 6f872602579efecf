// Stand-in for the shop app's preferences helper: writes into CommonUtil's preferences.
package com.weltetia.jdsdk.utils;

import com.weltetia.common.utils.CommonUtil;

public final class SharedPreferencesUtil {
    private SharedPreferencesUtil() {
    }

    public static void putBoolean(String key, boolean value) {
        CommonUtil.getJdSharedPreferences().edit().putBoolean(key, value).apply();
    }
}
