/*
 * Shows the camera image on a GL surface and draws a 3D model or a video over each recognized
 * target, with a watermark on top and a screen capture on request. The callbacks onRecognized,
 * onTracking and onLost wrap their target lists in task objects and queue them onto the GL thread.
 * There those tasks change the state that ArRenderer reads each frame: video, arView,
 * modelShowing, videoShowing, modelReady and currentModelPath. A lost target hides its content at
 * once and is stopped three seconds later through ArHandler, unless a new recognition cancels that
 * stop. The camera opens and closes with the surface and with onHiddenChanged.
 */
package com.jd.lib.matrixar;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.View;

import com.hiar.sdk.camera.RendererController;
import com.hiar.sdk.core.ARModelInfo;
import com.hiar.sdk.core.Gallery;
import com.hiar.sdk.core.Global;
import com.hiar.sdk.core.TargetInfo;
import com.hiar.sdk.listener.ListenerManager;
import com.hiar.sdk.listener.ProcessListener;
import com.hiar.sdk.view.FrostfireEGLConfig;
import com.hiar.sdk.widget.ARView;
import com.hiar.sdk.widget.Video;
import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.camera.CameraManager;
import com.jd.lib.matrixar.render.RenderEvent;
import com.jd.lib.matrixar.render.RenderParams;
import com.jd.lib.matrixar.render.RenderParams.RenderParamsListener;
import com.jd.lib.matrixar.render.WaterMark;
import com.jd.lib.matrixar.util.FileUtil;
import com.jd.lib.matrixar.util.IntentUtil;
import com.jd.lib.matrixar.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class ARSurfaceView extends GLSurfaceView implements ProcessListener {
    public static String TAG = "CameraView:";

    private Context appContext;
    private boolean active = false; // 当前View 是否Active
    private EGLConfig eglConfig;

    /**
     * Both callbacks run on the GL thread: onRecognized once for each known target that
     * RecognizedTask handles, and onStopped once for each target that StopTask stops.
     */
    public interface ModelListener {
        void onRecognized();
        void onStopped();
    }
    private MainFragment mainFragment = null;
    ModelListener listener;
    ARView arView;
    private ArRenderer renderer;
    /**
     * Keyed by modelId, so a second addModelInfo with the same id replaces the first; the
     * recognition, tracking, lost and stop tasks ignore any target whose id is absent.
     */
    HashMap<String, ARModelInfo> modelInfos; // 模型信息
    Gallery gallery;   // 资源解析类
    /**
     * RecognizedTask sets exactly one of this flag and videoShowing to true, and ArRenderer draws
     * only the kind whose flag is set.
     */
    boolean modelShowing = false;  // 模型是否已经显示
    /**
     * Null until onSurfaceCreated; RecognizedTask swaps in a new Video when it sets up a video, so
     * code must re-read this field rather than keep an old instance.
     */
    Video video;
    boolean videoShowing = false; // 视频是否已经显示
    AudioManager audioManager;           //音频驱动
    AudioManager.OnAudioFocusChangeListener audioFocusListener = null;   //音频调用类
    /**
     * Also decides looping: RecognizedTask makes a newly loaded model loop only while this is
     * null, and the renderer calls it with a null player when a model animation ends.
     */
    MediaPlayer.OnCompletionListener completionListener = null;
    // record the current model path
    String currentModelPath;
    /**
     * Makes the model-completion report fire at most once; only onStop clears it, so a second
     * model end before onStop is not reported.
     */
    private boolean completionNotified = false;
    /**
     * True only when a transient focus loss paused a video that was playing, so a later focus gain
     * resumes that video and no other.
     */
    private boolean focusPaused = false;
    /**
     * stopModel clears it and RecognizedTask sets it for a model; the renderer reports completion
     * only while it is true, and RecognizedTask reshows a model without reloading only when it is
     * true and the path matches currentModelPath.
     */
    boolean modelReady = false;
    /**
     * Holds the last onHiddenChanged value; surfaceCreated and onSurfaceChanged start the camera
     * only while it is false.
     */
    private boolean hidden = false;
    private int screenshotWidth;
    private int screenshotHeight;
    /**
     * Set by requestScreenshot and consumed by the next onDrawFrame, which captures with the
     * width, height and listener stored alongside it.
     */
    private boolean screenshotPending = false;
    private RenderParamsListener screenshotListener;
    private WaterMark waterMark;

    /**
     * Runs on the GL thread, the same thread that runs every Runnable passed to queueEvent, so the
     * queued tasks and the per-frame drawing see the shared fields in order.
     */
    final class ArRenderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // arView and video exist only from here on, so any task that touches them needs the
            // surface to have been created; waterMark.init runs here on the GL thread.
            eglConfig = config;
            Logger.info("CameraView::MyRenderer::onSurfaceCreated(1);ThreadID=" + Thread.currentThread().getId());

            RendererController.Instance().init();
            arView = new ARView(appContext);
            arView.createView(getWidth(), getHeight());
            video = new Video();
            video.reset();
            video.setVideoCompletionListener(completionListener);
            waterMark.init();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            RenderEvent.setSize(width, height);
            RenderEvent.setStoragePath(FileUtil.getDirPath(appContext) + Config.STORAGE_DIR);
            Logger.info("CameraView::MyRenderer::onSurfaceChanged()Visibility=" + getVisibility());
            GLES20.glViewport(0, 0, width, height);

            RendererController.Instance().configScreen(width, height);

            // The preview starts here only when the view is visible and not hidden, so a surface
            // change while hidden does not restart the camera.
            if (!hidden && getVisibility() == VISIBLE) {
                CameraManager.instance().startPreview();
                Logger.info("CameraView::MyRenderer::onSurfaceChanged() start preview");
            }
            waterMark.setPosition(Config.screenWidth, Config.getScreenHeight());
            // Each position argument is the screen size minus half the bitmap size minus a margin
            // converted from dp. For example, a 1080-wide screen, a 200-wide bitmap and a 16 px
            // margin give 1080 - 100 - 16 = 964, and the width argument is 100. Integer division
            // rounds half of an odd size down.
            waterMark.setBounds(Config.screenWidth - waterMark.getBitmap().getWidth()/2 - IntentUtil.dpToPx(appContext, Config.waterMarkMarginX), Config.getScreenHeight() - waterMark.getBitmap().getHeight()/2 - IntentUtil.dpToPx(appContext, Config.waterMarkMarginY) , waterMark.getBitmap().getWidth()/2, waterMark.getBitmap().getHeight()/2);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            //             终于走到主戏了，AR内容，及渲染，都在这里啦！
            RenderEvent.beginFrame();

            // Depth testing stays off while the full-screen background is drawn, so depth values
            // cannot clip it.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            RendererController.Instance().drawVideoBackground();  // 1.绘制背景

            // 2.绘制视频
            if (videoShowing) {
                // Depth test and back-face culling are on only around the video draw and are
                // turned off again, so the model pass and the overlay start with both off.
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                // TrackingTask and PlayModelTask set fitToDraw, while LostTask and each new Video
                // clear it, so a lost target's video stops being drawn while its playback goes on.
                if (video != null && video.fitToDraw() && video.isPlaying()) {
                    video.draw();
                }
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDisable(GLES20.GL_CULL_FACE);
            }

            // 3.绘制模型
            if (modelShowing){//  模型显示
                arView.onDraw();
                // Reports completion once per onStop cycle, and only after a model is ready and
                // its animation has ended, passing null as the player.
                if (modelReady && completionListener != null && !completionNotified && arView.getAnimationIsEnd()) {
                    completionNotified = true;
                    completionListener.onCompletion(null);
                }
            }

            // 4.渲染、截图
            if (screenshotPending) {
                // The flag is cleared before capturing so that one request gives one capture; the
                // capture comes after the background, video and model and before the watermark
                // overlay.
                screenshotPending = false;
                Logger.info("ScreenShot...");
                RenderParams.captureScreen(appContext, screenshotWidth, screenshotHeight, screenshotListener);
            }

            RenderEvent.drawOverlay(waterMark);
        }
    }

    /**
     * Only the application context is kept; a MainFragment is stored solely for the log lines in
     * the audio-focus and surface callbacks.
     */
    public ARSurfaceView(final Fragment fragment) {
        super(fragment.getContext());

        this.appContext = fragment.getContext().getApplicationContext();
        if (fragment instanceof MainFragment){
            mainFragment = (MainFragment) fragment;
        }

        Logger.info(TAG + "CameraView(4)constactor.;ThreadID=" + Thread.currentThread().getId());

        // GLSurfaceView rejects these setters once setRenderer has been called, so the context
        // factory and the config chooser must come first.
        setEGLContextFactory(new FrostfireEGLConfig.ContextFactory());
        setEGLConfigChooser(RenderEvent.chooseEglConfig());
        renderer = new ArRenderer();
        setRenderer(renderer);
        // In this mode a frame is drawn only after requestRender or a surface change, not
        // continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        modelInfos = new HashMap<String, ARModelInfo>();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioFocusListener();


        /* 视频加水印 */
        waterMark = new WaterMark(appContext.getResources());
        waterMark.setBitmap(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.water_logo));
        // Provisional bounds; onSurfaceChanged replaces them once the surface size is known.
        waterMark.setBounds(0, 70, 0, 0);
    }

    /** 音频监听 */
    final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.info("onAudioFocusChange() focusChange=" + focusChange);
            // Records whether the video was playing before pausing it, so that the later GAIN
            // resumes it only in that case; this pause runs on the thread that delivers the focus
            // change, not the GL thread.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                //暂时失去AudioFocus
                if (videoShowing && video != null) {
                    focusPaused = video.isPlaying();
                    video.pause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                //永久丢失AudioFocus
                // Stopped on the GL thread, where video and arView are drawn.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // A showing video takes precedence; a model is stopped only when no video
                        // is showing.
                        if (videoShowing) {
                            stopVideo();
                        } else if (modelShowing) {
                            stopModel();
                        }
                    }
                });
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                //暂时失去AudioFocus，但是可以继续播放，不过要在降低音量
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                //获取到AudioFocus
                // A video paused by a transient loss plays on.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (focusPaused && videoShowing && video != null) {
                            video.play();
                        }
                        // Cleared in every case, so a second gain finds nothing to resume.
                        focusPaused = false;
                    }
                });
                // The fragment state is only logged; a focus gain does not touch the camera.
                if (mainFragment != null) {
                    Logger.info("onAudioFocusChange() AudioManager.AUDIOFOCUS_GAIN, visible=" + getVisibility() + ";mMainFragment.isResumed()=" + mainFragment.isResumed()
                            + ";mMainFragment.isVisible()=" + mainFragment.isVisible());
                }
            }
        }

    }

    /** 调用相机方法 */
    public void setCameraInfo() {
        // arView is created in onSurfaceCreated, so this must not run before the surface exists;
        // it passes the projection taken from Global.
        Logger.info(TAG + "SetCameraInfo()");
        arView.setCameraInfo(Global.getGLProject());
    }

    /** 调用监听 */
    public void setModelListener(ModelListener listener) {
        this.listener = listener;
    }

    /** 查找媒体资源 */
    public void setGallery(Gallery gallery) {
        this.gallery = gallery;
    }

    /** 添加模型信息 */
    public void addModelInfo(ARModelInfo modelInfo) {
        modelInfos.put(modelInfo.modelId, modelInfo);
    }

    /** hide为true时关闭相机，为false时打开相机并开始预览 */
    public void onHiddenChanged(boolean hide) {
        Logger.info("CameraView::onHiddenChanged()" + "hide=" + hide);

        // Stored before the camera calls so that surface callbacks arriving later follow the new
        // state.
        hidden = hide;
        if (!hide) {
            Logger.info("CameraView::onHiddenChanged() open camera and start preview");
            // Opening with this view makes it the camera owner, which surfaceDestroyed checks
            // before closing.
            CameraManager.instance().open(this);
            CameraManager.instance().startPreview();
            ListenerManager.Instance().addProcessListener(this);
        } else {
            CameraManager.instance().stopPreview();
            CameraManager.instance().closeCamera();
            ListenerManager.Instance().removeProcessListener(this);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Logger.info("CameraView::onVisibilityChanged()visibility="+visibility);

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.info("CameraView::surfaceCreated()visible=" + getVisibility() + ";fragment=" + mainFragment);
        super.surfaceCreated(surfaceHolder);
        // The camera is opened here, but the preview starts in onSurfaceChanged once the size is
        // known.
        if (!hidden && getVisibility() == VISIBLE) {
            Logger.info("CameraView::surfaceCreated() open camera");
            CameraManager.instance().open(this);
            ListenerManager.Instance().addProcessListener(this);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.info("CameraView::surfaceDestroyed()fragment=" + mainFragment);
        super.surfaceDestroyed(surfaceHolder);

        // The listener is removed in every case, but the camera is closed and RenderEvent
        // destroyed only when this view still owns the camera, so a view that has opened it since
        // keeps it.
        Object owner = CameraManager.instance().getOwner();
        ListenerManager.Instance().removeProcessListener(this);
        if (owner != null && owner.equals(this)){
            Logger.info("CameraView::surfaceDestroyed()close camera");
        CameraManager.instance().stopPreview();

        CameraManager.instance().closeCamera();

            //这里充释放
            RenderEvent.destroy();
        }else{
            Logger.error("CameraView::surfaceDestroyed()camera owner is changed!!!");
        }
    }

    /** 执行模型或视频 */
    public void playModelOrVideo(final String modelId) {
        Logger.info("playModelOrVideo(a)...");

        // Simulates the recognition of one target, which also cancels any pending stop, then
        // queues PlayModelTask. Both run in order on the GL thread, so RecognizedTask sets up the
        // content before PlayModelTask gives it a fixed pose.
        TargetInfo target = new TargetInfo();
        final ARModelInfo info = modelInfos.get(modelId);
        target.modelId = modelId;
        List<TargetInfo> infos = new ArrayList<TargetInfo>();
        infos.add(target);
        onRecognized(infos);

        queueEvent(new PlayModelTask(ARSurfaceView.this, info, modelId));
    }

    public void onRecognized(List<TargetInfo> list) {
        // Cancelling the pending stop lets a target that reappears within the three-second delay
        // keep playing.
        handler.removeMessages(Config.MSG_STOP);
        queueEvent(new RecognizedTask(ARSurfaceView.this, list));
    }

    public void onTracking(List<TargetInfo> list) {
        queueEvent(new TrackingTask(ARSurfaceView.this, list));
    }

    public void onLost(List<TargetInfo> list) {
        queueEvent(new LostTask(ARSurfaceView.this, list));
    }

    public void scheduleStop(List<TargetInfo> infos) {
        Message message = new Message();
        message.what = Config.MSG_STOP;
        Bundle bundle = new Bundle();
        // The list is stored as the single element of an ArrayList under "list", and ArHandler
        // reads element 0 back.
        ArrayList data = new ArrayList();
        data.add(infos);
        bundle.putParcelableArrayList("list", data);
        message.setData(bundle);

        // Any earlier pending stop is dropped, so only the latest list is stopped: lists lost at 0
        // s and at 1 s lead to one stop, of the second list, at 4 s.
        handler.removeMessages(Config.MSG_STOP);
        handler.sendMessageDelayed(message, 3000L);  // 发送3s
    }

    /** 停止2D */
    final void stopVideo() {
        // Does nothing unless the video is playing, so audio focus is given back only when
        // playback was actually stopped.
        if (video != null && video.isPlaying()) {
            Logger.info("CameraView::stopVideo()");
            video.stop();

            abandonAudioFocus();
        }
    }

    /** 停止3D */
    final void stopModel() {
        // Cleared first so that the renderer stops reporting completion; with currentModelPath
        // reset as well, the next recognition of this model goes through playModel rather than the
        // plain show path.
        modelReady = false;
        if (arView != null){
            MediaPlayer mp = arView.getMediaPlayer();
            // Focus is abandoned only when the AR view's media player was playing.
            if (mp.isPlaying()){
                Logger.info("CameraView::stopModel()");
                arView.getMediaPlayer().stop();
                abandonAudioFocus();
            }

            if (currentModelPath != null){
                arView.hideModel(currentModelPath);
            }
            currentModelPath = null;
        }
    }

    /** 申请音频焦点 */
    boolean requestAudioFocus() {
        // Asks for transient focus on the music stream and returns true only when it is granted;
        // later changes arrive at AudioFocusListener.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /** 放弃音频焦点 */
    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /** 停止 */
    public void onStop() {
        Logger.info("CameraView::onStop()");
        // Cancels any pending delayed stop and re-arms the one-shot completion report before
        // stopping both kinds of content on the calling thread.
        handler.removeMessages(Config.MSG_STOP);
        completionNotified = false;
        stopVideo();
        stopModel();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.info("CameraView::onDetachedFromWindow()");

    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener){
        // onSurfaceCreated and RecognizedTask read the field again when they create a Video, so
        // the listener also reaches videos made later.
        completionListener = listener;
        if (video != null){
            video.setVideoCompletionListener(completionListener);
        }
    }

    public void requestScreenshot(int width, int height, RenderParamsListener listener) {
        screenshotWidth = width;
        screenshotHeight = height;
        screenshotListener = listener;
        // Only stores the request; the capture happens in the next onDrawFrame, and a second call
        // before that frame overwrites the first.
        screenshotPending = true;
    }

    public static boolean isRenderReady() {
        return RenderEvent.isReady();
    }

    /**
     * Set with the other field initialisers before the constructor body runs; the no-argument
     * Handler binds to the looper of the constructing thread, which receives the delayed stop
     * messages.
     */
    private Handler handler = new ArHandler(ARSurfaceView.this);
}
