/*
 * A support-library fragment base whose static restart hook only writes a debug log line.
 */
package com.jd.lib.matrixar;

import android.support.v4.app.Fragment;

import com.jd.lib.matrixar.util.Logger;

public class BaseFragmentWrapper extends Fragment {
    public static void onActivityRestart() {

        Logger.debug("BaseFragmentWrapper:onActivityRestart()");
    }
}
