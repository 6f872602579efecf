/*
 * Runs on the GL thread for each tracking update and moves every known target's content to its
 * latest pose. A video (type 2) takes the pose directly as its parent model-view matrix and is
 * marked fit to draw, which turns drawing back on after LostTask cleared it. A model (type 1) is
 * scaled by its gallery size and then posed. Targets not in modelInfos are ignored.
 */
package com.jd.lib.matrixar;

import android.opengl.Matrix;

import com.hiar.sdk.core.ARModelInfo;
import com.hiar.sdk.core.ModelInfo;
import com.hiar.sdk.core.TargetInfo;

import java.util.List;

final class TrackingTask implements Runnable {
    private final ARSurfaceView surface;
    final List<TargetInfo> infos;

    TrackingTask(ARSurfaceView surface, List<TargetInfo> infos) {
        this.surface = surface;
        this.infos = infos;
    }

    @Override
    public void run() {
        for (TargetInfo info : infos) {
            if (surface.modelInfos.containsKey(info.modelId)) {
                ARModelInfo modelInfo = surface.modelInfos.get(info.modelId);
                if (modelInfo.modelType == 2) {
                    /* video part */
                    if (surface.video == null) {
                        // Skipped until onSurfaceCreated has made the first Video.
                        continue;
                    }
                    surface.video.setParentMVMatirx(info.pose);
                    surface.video.setFitToDraw(true);
                }

                if (modelInfo.modelType == 1) {
                    /* model part */
                    float[] m = new float[16];
                    Matrix.setIdentityM(m, 0);
                    ModelInfo o = surface.gallery.getModelInfo(info.modelId);
                    // Scaled uniformly by the smaller target side, then posed: pose × scale. A
                    // 300×200 target gives a scale of 200.
                    float s = Math.min(o.height, o.width);
                    Matrix.scaleM(m, 0, s, s, s);
                    float[] posed = new float[16];
                    Matrix.multiplyMM(posed, 0, info.pose, 0, m, 0);
                    surface.arView.updateModel(modelInfo.modelPath, posed);
                }
            }
        }
    }
}
