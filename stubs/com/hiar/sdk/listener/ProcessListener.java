// Stand-in for the AR engine's recognition listener, called on the process thread.
package com.hiar.sdk.listener;

import com.hiar.sdk.core.TargetInfo;

import java.util.List;

public interface ProcessListener {
    void onRecognized(List<TargetInfo> list);

    void onTracking(List<TargetInfo> list);

    void onLost(List<TargetInfo> list);
}
