/*
 * Runs on the GL thread for each recognition batch and switches the view to the content of every
 * known target, a video (type 2) or a model (type 1), stopping the other kind first. For each
 * target it picks one of three paths from the per-target flags isPlayVideo or isLoadModel and from
 * what is loaded now: first-time setup, reshowing the same content, or rebuilding it. It then sets
 * modelShowing and videoShowing for the next frame and notifies the model listener. Targets
 * missing from modelInfos are skipped, and with several targets the last one processed decides
 * what shows.
 */
package com.jd.lib.matrixar;

import com.hiar.sdk.core.ARModelInfo;
import com.hiar.sdk.core.ModelInfo;
import com.hiar.sdk.core.TargetInfo;
import com.hiar.sdk.widget.Video;
import com.jd.lib.matrixar.util.Logger;

import java.util.List;

final class RecognizedTask implements Runnable {
    private final ARSurfaceView surface;
    final List<TargetInfo> infos;

    RecognizedTask(ARSurfaceView surface, List<TargetInfo> infos) {
        this.surface = surface;
        this.infos = infos;
    }

    @Override
    public void run() {
        for (TargetInfo info : infos) {
            // The gallery entry is fetched for every target but used only for a video's width and
            // height.
            ModelInfo modelInfo = surface.gallery.getModelInfo(info.modelId);
            Logger.info(ARSurfaceView.TAG + "onRecognized()info.modelId=" + info.modelId);
            if (surface.modelInfos.containsKey(info.modelId)) {
                ARModelInfo arModelInfo = surface.modelInfos.get(info.modelId);
                // Whichever of the three video paths follows, any model is stopped and focus
                // requested first.
                if (arModelInfo.modelType == 2) {
                    /* video part */
                    if (surface.video == null) {
                        continue;
                    }
                    surface.stopModel();
                    surface.requestAudioFocus();
                    // First showing for this target: a fresh Video, sized from the gallery,
                    // replaces the old one and draws nothing until a pose sets fitToDraw.
                    // isPlayVideo stays true afterwards, so later recognitions take one of the
                    // next two paths.
                    if (!arModelInfo.isPlayVideo) {
                        Logger.info("CameraView::onRecognized(video)1");
                        // A video still playing for another target is detached and stopped first.
                        surface.video.setVideoCompletionListener(null);
                        if (surface.video.isPlaying()) {
                            surface.video.stop();
                        }
                        surface.video = new Video();
                        surface.video.reset();
                        surface.video.setVideoCompletionListener(surface.completionListener);
                        surface.video.setWidth(modelInfo.width);
                        surface.video.setHeight(modelInfo.height);
                        surface.video.setFitToDraw(false);
                        surface.video.setDataSource(arModelInfo.videoPath);
                        arModelInfo.isPlayVideo = true;
                    } else if (surface.video.isReady() && arModelInfo.videoPath.equals(surface.video.GetVideoPath())) {
                        // The same video is still loaded and ready, so playback resumes without
                        // reloading the source.
                        Logger.info("CameraView::onRecognized(video)2");
                        surface.video.play();
                    } else {
                        // Another target's video is loaded, or this one is not ready, so the Video
                        // is rebuilt as on the first showing, with isPlayVideo left true.
                        Logger.info("CameraView::onRecognized(video)3");
                        surface.video.setVideoCompletionListener(null);
                        if (surface.video.isPlaying()) {
                            surface.video.stop();
                        }
                        surface.video = new Video();
                        surface.video.reset();
                        surface.video.setVideoCompletionListener(surface.completionListener);
                        surface.video.setWidth(modelInfo.width);
                        surface.video.setHeight(modelInfo.height);
                        surface.video.setFitToDraw(false);
                        surface.video.setDataSource(arModelInfo.videoPath);
                    }
                    // After a known video target, exactly one of the two show flags is true.
                    surface.modelShowing = false;
                    surface.videoShowing = true;
                }

                if (arModelInfo.modelType == 1) {
                    /* model part */
                    surface.stopVideo();
                    // First recognition of this model: the sound and focus start before loading,
                    // and the model is shown at once; isLoadModel stays true from then on.
                    if (!arModelInfo.isLoadModel) {
                        // The model loops only while no completion listener is set; with one, the
                        // animation ends and the renderer reports completion once.
                        surface.arView.setAnimationIsLoop(surface.completionListener == null);
                        if (arModelInfo.soundPath != null) {
                            surface.requestAudioFocus();
                            surface.arView.playSound(arModelInfo.soundPath);
                        }
                        Logger.info("CameraView::onRecognized(model)1");
                        surface.arView.loadModel(arModelInfo.modelPath, arModelInfo.password);
                        surface.arView.showModel(arModelInfo.modelPath);
                        arModelInfo.isLoadModel = true;
                    } else if (surface.modelReady && arModelInfo.modelPath.equals(surface.currentModelPath)) {
                        // The same model is still current and has not been stopped since, so it is
                        // shown again without restarting its sound.
                        Logger.info("CameraView::onRecognized(model)2");
                        surface.arView.showModel(arModelInfo.modelPath);
                    } else {
                        // Loaded earlier but stopped, or another model is current: playModel
                        // restarts it and its sound plays again.
                        if (arModelInfo.soundPath != null) {
                            surface.requestAudioFocus();
                            surface.arView.playSound(arModelInfo.soundPath);
                        }
                        Logger.info("CameraView::onRecognized(model)3");
                        surface.arView.playModel(arModelInfo.modelPath);
                    }
                    // These fields send the next recognition of this model down the reshow path
                    // until stopModel clears them.
                    surface.modelReady = true;
                    surface.currentModelPath = arModelInfo.modelPath;
                    surface.modelShowing = true;
                    surface.videoShowing = false;
                }
                // Called once for each known target that was not skipped, even one whose type is
                // neither 1 nor 2.
                if (surface.listener != null) {
                    surface.listener.onRecognized();
                }
            }
        }
    }
}
