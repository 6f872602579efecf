/*
 * Receives the delayed stop message posted by scheduleStop, takes the target list from element 0
 * of the bundle's "list" entry, and queues a StopTask so that the stop runs on the GL thread.
 */
package com.jd.lib.matrixar;

import android.os.Handler;
import android.os.Message;

import com.hiar.sdk.core.TargetInfo;
import com.jd.lib.matrixar.config.Config;

import java.util.ArrayList;
import java.util.List;

final class ArHandler extends Handler {
    final ARSurfaceView arSurfaceView;

    ArHandler(ARSurfaceView arSurfaceView) {
        this.arSurfaceView = arSurfaceView;
    }

    @Override
    public void handleMessage(Message message) {
        // 目标丢失后延迟停止对应的模型或视频
        if (message.what == Config.MSG_STOP) {
            ArrayList<?> data = message.getData().getParcelableArrayList("list");
            List<TargetInfo> infos = (List<TargetInfo>) data.get(0);
            arSurfaceView.queueEvent(new StopTask(ArHandler.this, infos));
        }
    }
}
