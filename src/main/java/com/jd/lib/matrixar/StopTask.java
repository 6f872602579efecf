/*
 * Runs on the GL thread once a delayed stop message fires, after the targets have stayed lost for
 * the delay. For each known target it stops the video or the model, each of which gives back audio
 * focus if its player was playing, and then calls the model listener's onStopped. A video target
 * is skipped entirely while no Video exists.
 */
package com.jd.lib.matrixar;

import com.hiar.sdk.core.ARModelInfo;
import com.hiar.sdk.core.TargetInfo;

import java.util.List;

final class StopTask implements Runnable {
    private final ArHandler handler;
    final List<TargetInfo> infos;

    StopTask(ArHandler handler, List<TargetInfo> infos) {
        this.handler = handler;
        this.infos = infos;
    }

    @Override
    public void run() {
        for (TargetInfo info : infos) {
            if (handler.arSurfaceView.modelInfos.containsKey(info.modelId)) {
                ARModelInfo modelInfo = handler.arSurfaceView.modelInfos.get(info.modelId);
                if (modelInfo.modelType == 2) {
                    /* video part */
                    if (handler.arSurfaceView.video == null) {
                        continue;
                    }
                    handler.arSurfaceView.stopVideo();
                } else if (modelInfo.modelType == 1) {
                    /* model part */
                    handler.arSurfaceView.stopModel();
                }
                if (handler.arSurfaceView.listener != null) {
                    handler.arSurfaceView.listener.onStopped();
                }
            }
        }
    }
}
