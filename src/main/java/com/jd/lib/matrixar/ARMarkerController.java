/*
 * Drives marker-based AR for one fragment, owning the SDK context, gallery, recognizer, tracker,
 * process thread and a surface view placed in the fragment's camera view. loadActivity calls
 * checkResources, which downloads the first missing file; the download callback calls it again, so
 * files arrive one per round. Once all files exist, model infos go to the view and marker paths to
 * markerFiles. ModelLoadTask then loads those markers into the gallery and starts or resumes the
 * thread. pushFrame forwards frames only while ready, under frameLock, which also guards the
 * gallery rebuild.
 */
package com.jd.lib.matrixar;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.hiar.sdk.core.ARModelInfo;
import com.hiar.sdk.core.Context;
import com.hiar.sdk.core.Gallery;
import com.hiar.sdk.core.Global;
import com.hiar.sdk.core.RecogAlgorithm;
import com.hiar.sdk.core.Recognizer;
import com.hiar.sdk.core.Tracker;
import com.hiar.sdk.core.TrackingAlgorithm;
import com.hiar.sdk.listener.ListenerManager;
import com.hiar.sdk.listener.NewFrameListener;
import com.hiar.sdk.thread.ProcessThread;
import com.hiar.sdk.thread.RunnableSateCallback;
import com.hiar.sdk.widget.Widget;
import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.render.RenderEvent;
import com.jd.lib.matrixar.render.RenderParams;
import com.jd.lib.matrixar.util.DownloadManager;
import com.jd.lib.matrixar.util.DownloadManager.DownloadCallback;
import com.jd.lib.matrixar.util.FileUtil;
import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.util.ReportUtil;
import com.jd.lib.matrixar.model.ActivityInfo;
import com.jd.lib.matrixar.model.MarkerInfo;
import com.weltetia.jdsdk.utils.NetUtils;
import com.weltetia.jdsdk.widget.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * AR Marker管理，AR实时识别、追踪模块封装
 * 
 */
public final class ARMarkerController implements RunnableSateCallback {
	/**
	 * Rebuilds the gallery from markerFiles in doInBackground, then wires it into recognition and
	 * tracking in onPostExecute, which AsyncTask runs on the UI thread.
	 */
	private final class ModelLoadTask extends AsyncTask {
		protected final Object doInBackground(Object... params) {
			// Holding frameLock for the whole rebuild makes pushFrame wait instead of feeding
			// frames while targets and models are being replaced.
			synchronized (frameLock) {
				// Only a reload finds started true and clears the old targets and models; on the
				// first load there is nothing to clear.
				if (started) {
					tracker.removeAllTarget();
					gallery.unrealize();
					gallery.removeAllModel();
					Logger.info("doInBackground()unrealize...");
				}
				// markerLock keeps checkResources from clearing or adding paths while this loop
				// reads the list.
				synchronized (markerLock) {
					for (String path : markerFiles) {
						try {
							File file = new File(path);
							// 去掉扩展名作为模型名称
							String name = file.getName();
							if(name != null && name.length() > 0) {
								// Strips the last extension: 'a.b.dat' gives 'a.b', a name with no
								// dot stays whole, and '.dat' gives an empty name.
								int pos = name.lastIndexOf('.');
								if(pos >= 0 && pos < name.length())
									name = name.substring(0, pos);
							}
							if(Config.DEBUG) {
								Logger.info("Maker::addModelDBFile()path=" + path + ";name=" + name);
							}
							gallery.addModelDBFile(path, name, name);
						} catch (Exception e) {
							// A failing file is skipped; the others are still added.
							Logger.error("addModelDBFile,error=" + e.toString());
						}
					}
				}
			}
			return null;
		}

		protected final void onPostExecute(Object result) {
			synchronized (frameLock) {
				// Runs under frameLock too, so no frame reaches the thread until the gallery is
				// realized and both engines are initialized from it.
				gallery.realize();
				recognizer.initialize(gallery);
				tracker.initialize(gallery);

				// After markFinished only one marker was loaded and its modelId is played at once;
				// the 2000 ms sleep, on the UI thread with frameLock held, happens only if
				// calibrate set a negative height.
				if (finished) {
					if (calibrationHeight < 0) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
					}
					arView.playModelOrVideo(modelId);
				}
				// The first load starts the thread; later loads, where started is already true,
				// suspend and resume it instead.
				if (!started) {
					started = true;
					processThread.start();
				} else {
					Logger.info("Maker::call thread myResume()...");
					processThread.mySuspendImmediately();
					processThread.myResume();
				}
				ready = true;
				Logger.info("Maker::onPostExecuteend...");
				fragment.onArReady();
			}
		}
	}

	MainFragment fragment = null;
	Activity activity = null;

	private Context arContext = null;
	private Recognizer recognizer = null;
	private Tracker tracker = null;
	private Gallery gallery = null;
	private ProcessThread processThread = null;

	private ARSurfaceView arView = null;
	private NewFrameListener frameListener = null;

	private ARSurfaceView.ModelListener renderListener = null;
	private MediaPlayer.OnCompletionListener completionListener = null;
	private ActivityInfo activityInfo = null;

	/**
	 * Set by loadActivity; picks the local file names and, on a download error, the path
	 * ModelDownloadCallback deletes.
	 */
	int activityId;
	private String modelId;
	public boolean started = false, ready = false;
	private Object frameLock = new Object();

	/**
	 * Local marker image paths without duplicates, filled by checkResources and read by
	 * ModelLoadTask, both under markerLock.
	 */
	private List<String> markerFiles;
	private Object markerLock = new Object();
	/**
	 * Set by markFinished and not cleared here; makes checkResources load only the first marker
	 * and calibrate skip the projection update.
	 */
	private boolean finished = false;

	private float calibrationWidth = -1f, calibrationHeight = 1f;

	/**
	 * Adds the AR view to the camera view, builds a KPM gallery and both engines, and registers
	 * the frame listener globally; the process thread is first started in onPostExecute.
	 */
	public ARMarkerController(Fragment fragment, NewFrameListener listener,
			ARSurfaceView.ModelListener rListener) {
		if (fragment instanceof MainFragment)
			this.fragment = (MainFragment) fragment;
		activity = this.fragment.getActivity();
		arView = new ARSurfaceView(this.fragment);
		this.fragment.getCameraView().addView(arView);
		arContext = new Context();
		gallery = arContext.createGallery();
		gallery.initialize(RecogAlgorithm.KPM, TrackingAlgorithm.KPM);
		arView.setGallery(gallery);

		frameListener = listener;
		ListenerManager.Instance().addNewFrameListener(frameListener);
		renderListener = rListener;
		recognizer = arContext.createRecognizer();
		tracker = arContext.createTracker();
		processThread = new ProcessThread(recognizer, tracker, gallery, this);

		markerFiles = new ArrayList<String>();
		completionListener = new AutoPlayCompletionListener( this );
	}

	/**
	 * Replaces context, gallery, engines and thread with fresh ones and clears started and ready,
	 * so the next ModelLoadTask skips the cleanup branch and starts the new thread.
	 */
	public final void reset() {
		started = false;
		ready = false;
		arContext = new Context();
		gallery = arContext.createGallery();
		gallery.initialize(RecogAlgorithm.KPM, TrackingAlgorithm.KPM);
		arView.setGallery(gallery);
		recognizer = arContext.createRecognizer();
		tracker = arContext.createTracker();
		processThread = new ProcessThread(recognizer, tracker, gallery, this);
	}

	/**
	 * Called from loadActivity, after each finished download and from the retry dialog; either
	 * downloads one missing file or registers all models and starts ModelLoadTask.
	 */
	final void checkResources() {
		Logger.info("checkRes()...");
		try {
			boolean allDownloaded = true;
			// 检查所有资源是否已下载
			for (MarkerInfo markerInfo : activityInfo.data) {
				// Model and marker files are always required; a sound file only when its name is
				// non-empty.
				if (FileUtil.isMissing(markerInfo. getModelFileName( activityId ))
						|| FileUtil.isMissing(markerInfo
								.getMarkerFileName( activityId )) || ( !TextUtils.isEmpty( markerInfo.getSoundFileName( activityId ) ) && FileUtil.isMissing(markerInfo
								.getSoundFileName( activityId )  ))) {
					allDownloaded = false;
					break;
				}
			}
			if (allDownloaded) {
				synchronized (markerLock) {
					markerFiles.clear();
				}
				for (MarkerInfo markerInfo : activityInfo.data) {
					String path = markerInfo.getModelFileName( activityId );
					ARModelInfo modelInfo = new ARModelInfo();
					if (!FileUtil.isMissing(path)) {
						// Videos become type 2 with a video path; other models type 1 with model
						// path, password and, if its file exists, a sound path.
						if (markerInfo.isVideo()) {
							modelInfo.modelType = 2;
							modelInfo.videoPath = path;
						} else {
							modelInfo.modelType = 1;
							modelInfo.modelPath = path;
							modelInfo.password = "MODEL_PASSWORD_PLACEHOLDER";// 解密密码
							path = markerInfo.getSoundFileName( activityId );
							if (path != null
									&& !path.isEmpty()
									&& !FileUtil
											.isMissing(path)) {
								modelInfo.soundPath = path;// 声音文件未下载下来的时候可以先不设置文件路径
							}
						}
					}
					modelInfo.modelId = markerInfo.getModelId();
					arView.addModelInfo(modelInfo);
					
                    // 设置AR标识图
                    String imagePath = markerInfo.getMarkerFileName( activityId );
                    if( !FileUtil.isMissing( imagePath ) )
                    {
                        if( arView != null )arView.setModelListener( renderListener );
                        synchronized( markerLock )
                        {
                            if( !markerFiles.contains( imagePath ) )markerFiles.add( imagePath );
                        }
                    }
					// After markFinished only the first marker is loaded, and its id is kept for
					// playModelOrVideo.
					if (finished) {
						modelId = modelInfo.modelId;
						break;
					}

				}
				// 加载AR模型、标识图资源
				new ModelLoadTask().execute();
				ReportUtil.report( activity, ReportUtil.EVENT_MARKER, "", activityId, finished );
				fragment.showRecogAnimate(false);
			} else {
				if (activityInfo.data != null) {
					// The toast appears on each call with a non-null list, even if no missing file
					// is then found.
					if( !"wifi".equalsIgnoreCase( NetUtils.getNetworkType() ) ) {
						Logger.info( "NetUtils.getNetworkType()=" + NetUtils.getNetworkType() );
						ToastUtils.shortToast( "您正在使用非WiFi网络，继续使用将消耗您的流量" );
					}
					String url = null;
					String path = null;
					// Per marker, checks model, marker, then sound and stops at the first missing
					// file; if none is missing, url stays null and nothing is downloaded.
					for (MarkerInfo markerInfo : activityInfo.data) {
						path = markerInfo.getModelFileName( activityId );
						if (FileUtil.isMissing(path)) {
							url = markerInfo.model;
							break;
						}
						path = markerInfo.getMarkerFileName( activityId );
						if (FileUtil.isMissing(path)) {
							url = markerInfo.image_feature;
							break;
						}
						path = markerInfo.getSoundFileName( activityId );
	                    Logger.info( "download sound file=" + path  + ";url=" + markerInfo.sound);
						if (path != null &&!path.isEmpty() && FileUtil.isMissing(path)) {
							url = markerInfo.sound;
							break;
						}
					}
					if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
						fragment.showRecogAnimate(true);
						// On success ModelDownloadCallback calls checkResources again; on failure
						// it deletes the activity path and offers a retry.
						DownloadManager.download( url, path, downloadCallback );
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called through RunnableSateCallback, as this controller is passed to ProcessThread; releases
	 * gallery, engines and context.
	 */
	public final void onRunnableStop() {
		Logger.info("onRunnableStop");
		gallery.unrealize();
		gallery.release();
		recognizer.release();
		tracker.release();
		arContext.release();
	}

	public final void onRunnableSuspend() {
		Logger.info("onRunnableSuspend");
	}

	private void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
		if (arView != null)
			arView.setCompletionListener(listener);
	}

	public final void setHidden(boolean hide) {
		Logger.info("Maker::onHiddenChanged()hide=" + hide);
		// Hiding suspends processing; if a render is running, a release event is queued on the
		// view.
		if (hide) {
			arView.setVisibility(View.GONE);
			suspend();
			if (isRendering()) {
				queueReleaseEvent();
			}
		} else
			arView.setVisibility(View.VISIBLE);

		arView.onHiddenChanged(hide);

	}

	/**
	 * Suspends the thread only if it was started, stops the view and cancels every download, which
	 * ends a running download chain.
	 */
	public final void suspend() {
		if (started)
			processThread.mySuspendImmediately();
		if (arView != null)
			arView.onStop();
		DownloadManager.cancelAll();
	}

	public final void stop() {
		processThread.myStop();
		ListenerManager.Instance().removeNewFrameListener(frameListener);
	}

	/**
	 * Unless finished, builds the projection from the camera size and the view's current size,
	 * which is 0 before layout, and hands it to Widget and the view; errors are only logged.
	 */
	public final void calibrate(int calibWidth, int calibHeight) {
		try {
			calibrationWidth = calibWidth;
			calibrationHeight = calibHeight;
			Logger.info("Maker::Calibrate(2)width=" + calibWidth + ";height="
					+ calibHeight + ";view width=" + arView.getWidth()
					+ ";view height=" + arView.getHeight());
			if (!finished) {
				Global.getCalibInfo(calibWidth, calibHeight);
				Global.resizeProjectMatrix(calibWidth,
						calibHeight, arView.getWidth(),
						arView.getHeight(), Global.getOriginProject());
				Widget.setProjectMatrix(Global.getGLProject());
				arView.setCameraInfo();
			}
		} catch (Exception e) {
			Logger.error("Calibrate()e=" + e.toString());
		}
	}

	/**
	 * Frames are dropped until ready; during a gallery rebuild the caller blocks on frameLock.
	 */
	public final void pushFrame(byte[] frame, int width, int height) {
		synchronized (frameLock) {
			if (processThread != null && ready)
				processThread.onNewFrame(frame, width, height);
		}
	}

	public final void requestRender() {
		arView.requestRender();
	}

	/**
	 * Clearing ready stops frames while the new activity loads; redirect 1 installs the auto-play
	 * completion listener, any other value removes it.
	 */
	public final void loadActivity(ActivityInfo info) {
		ready = false;
		activityInfo = info;
		activityId = activityInfo.activity_id;
		if(activityInfo.redirect == 1)
			setCompletionListener(completionListener);
		else
		    setCompletionListener(null);
		checkResources();
	}

    public final void setRenderParams( int width, int height, RenderParams.RenderParamsListener listener ) {
        if( arView != null )arView.requestScreenshot( width, height, listener );
    }
    
    public final void queueRenderEvent( RenderEvent.RenderEventListener listener ) {
        if( this.arView != null ) {
            arView.queueEvent( new RenderEventTask( arView, listener ) );
        }
    }
    
    public final void queueReleaseEvent( ) {
        if( this.arView != null ) {
            arView.queueEvent( new ReleaseTask( arView ) );
        }
    }
    
    public final boolean isRendering() {
        if( arView != null )return ARSurfaceView.isRenderReady();
        return false;
    }
    
    private DownloadCallback downloadCallback = new ModelDownloadCallback( this );
    /**
     * Affects later checkResources, calibrate and ModelLoadTask runs: only the first marker is
     * loaded and its model played directly.
     */
    public final void markFinished() {
        finished = true;
    }
}
