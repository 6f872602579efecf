/*
 * Gives content a fixed pose on the GL thread for playModelOrVideo, where no tracking pose exists.
 * A model (type 1) is scaled by 100 and moved 150 units along negative z. Any other type is
 * treated as a video, placed one unit along negative z with width 1 and a height from the gallery
 * aspect ratio. The shared widget projection is then replaced with an orthographic one.
 */
package com.jd.lib.matrixar;

import android.opengl.Matrix;

import com.hiar.sdk.core.ARModelInfo;
import com.hiar.sdk.core.ModelInfo;
import com.hiar.sdk.widget.Widget;
import com.jd.lib.matrixar.util.Logger;

final class PlayModelTask implements Runnable {

    final String modelId;
    final ARModelInfo info;
    private final ARSurfaceView surface;

    PlayModelTask(ARSurfaceView surface, ARModelInfo info, String modelId) {
        this.surface = surface;
        this.info = info;
        this.modelId = modelId;
    }

    @Override
    public void run() {
        if (info.modelType == 1) {
            /* model part */
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0, 0, -150);
            Matrix.scaleM(modelMatrix, 0, 100, 100, 100);
            surface.arView.updateModel(info.modelPath, modelMatrix);
        } else {
            /* video part */
            float[] parentM = new float[16];
            Matrix.setIdentityM(parentM, 0);
            Matrix.translateM(parentM, 0, 0, 0, -1);
            ModelInfo modelInfo = surface.gallery.getModelInfo(modelId);
            surface.video.setParentMVMatirx(parentM);
            surface.video.setFitToDraw(true);
            // The height is the source's height over its width: a 1920×1080 source gives 1080 /
            // 1920 = 0.5625 against a width of 1.
            surface.video.setHeight((float) modelInfo.height / modelInfo.width);
            surface.video.setWidth(1f);

            // On a 1080×1920 portrait view screenScale is 0.5625, so x spans -0.5625 to 0.5625
            // while y spans -1 to 1, keeping the same aspect as the view.
            float screenScale = (float) surface.getWidth() / (float) surface.getHeight();
            Logger.info("playModelOrVideo()screen_scale=" + screenScale);
            float[] projectMat = new float[16];
            Matrix.setIdentityM(projectMat, 0);
            Matrix.orthoM(projectMat, 0, -1 * screenScale, 1f * screenScale,
                    -1f, 1f, 1f, 2000f);
            Widget.setProjectMatrix(projectMat);
        }
    }

}
