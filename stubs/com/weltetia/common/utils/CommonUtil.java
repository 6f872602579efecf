// Stand-in for the shop app's common utilities: the app's shared preferences.
package com.weltetia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltetia.common.auraSetting.AuraGlobalSetting;

public final class CommonUtil {
    private static final String PREFS_NAME = "shop_app_prefs";

    private CommonUtil() {
    }

    /** The app's preferences, from the Application kept at start-up. */
    public static SharedPreferences getJdSharedPreferences() {
        return AuraGlobalSetting.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
