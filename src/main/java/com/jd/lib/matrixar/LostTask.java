/*
 * Runs on the GL thread when targets are lost and, for each known target, hides its content at
 * once. A video (type 2) gets fitToDraw cleared so the renderer skips it while playback goes on,
 * and a model (type 1) is hidden in the AR view. A full stop then follows through scheduleStop.
 */
package com.jd.lib.matrixar;

import com.hiar.sdk.core.ARModelInfo;
import com.hiar.sdk.core.TargetInfo;
import com.jd.lib.matrixar.util.Logger;

import java.util.List;

final class LostTask implements Runnable {
    private final ARSurfaceView surface;
    final List<TargetInfo> infos;

    LostTask(ARSurfaceView surface, List<TargetInfo> infos) {
        this.surface = surface;
        this.infos = infos;
    }

    @Override
    public void run() {
        for (TargetInfo info : infos) {
            Logger.info("CameraView::onLost()info.modelId=" + info.modelId);
            if (surface.modelInfos.containsKey(info.modelId)) {
                ARModelInfo modelInfo = surface.modelInfos.get(info.modelId);
                if (modelInfo.modelType == 2) {
                    /* video part */
                    if (surface.video == null) {
                        continue;
                    }
                    surface.video.setFitToDraw(false);
                }

                if (modelInfo.modelType == 1) {
                    /* model part */
                    surface.arView.hideModel(modelInfo.modelPath);
                }

                // Called once per known target with the whole list; each call replaces the pending
                // message, so a single stop for the full list remains.
                surface.scheduleStop(infos);
            }
        }
    }
}
