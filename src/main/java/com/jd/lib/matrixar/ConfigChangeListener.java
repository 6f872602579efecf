package com.jd.lib.matrixar;

import android.content.SharedPreferences;

import com.jd.lib.matrixar.util.Logger;

/**
 * Live while the fragment is resumed; logs the scan and activity markers it writes.
 */
final class ConfigChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final MainFragment fragment;

    ConfigChangeListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Logger.i("ConfigChangeListener::onSharedPreferenceChanged()key=" + key + ", scan state=" + fragment.getScanState());
    }
}
