/*
 * Runs a camera scanning screen that moves through numbered scan states, from scanning (1) to
 * showing a recognized marker (4) or a web view (5), and switches its overlays, buttons and
 * animations to match. Camera frames arrive in onNewFrame. It calibrates ARMarkerController once,
 * starts MotionScanner once per scan, and routes each frame to the scanner or the marker
 * controller by state. It also captures a still when a getPicture request from the web view is
 * pending. onStart, showing the fragment again, closing the marker or the XView, and a changed
 * activity id all call reStartScan, which resets the screen and per-scan flags back to state 1.
 * Downloaded configuration and activity data return through callback objects built with this
 * fragment, and scanState is read and written only through synchronized accessors.
 */
package com.jd.lib.matrixar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hiar.sdk.camera.RendererController;
import com.hiar.sdk.listener.NewFrameListener;
import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.DialogUtil;
import com.jd.lib.matrixar.util.DownloadManager;
import com.jd.lib.matrixar.util.FileUtil;
import com.jd.lib.matrixar.util.IntentUtil;
import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.util.ReportUtil;
import com.jd.lib.matrixar.model.ActivityInfo;
import com.jd.lib.matrixar.model.GlobalUIConfig;
import com.jd.lib.matrixar.widgets.CirclePercentView;
import com.jd.lib.matrixar.widgets.XViewLoader;
import com.weltetia.app.util.image.listener.JDImageLoadingListener;
import com.weltetia.common.deeplinkhelper.DeepLinkMHelper;
import com.weltetia.common.ui.JDProgressBar;
import com.weltetia.common.utils.CommonUtil;
import com.weltetia.common.utils.JDImageUtils;
import com.weltetia.jdsdk.widget.JDToast;
import com.weltetia.jdsdk.widget.ToastUtils;

import org.json.JSONObject;

public class MainFragment extends BaseFragmentWrapper
        implements View.OnClickListener, NewFrameListener {
    Activity activity;
    private Context appContext;
    /**
     * -1 means no activity id has been received yet; onNewIntent counts only a change away from a
     * set id as a switch, and any value above 0 puts the fragment in AR flow.
     */
    long activityId = -1;
    /**
     * Set by onNewIntent when the id switches; reStartScan consumes it to dismiss a visible XView
     * instead of keeping it, then clears it.
     */
    private boolean activityChanged = false;
    XViewLoader xViewLoader;
    ARMarkerController arMarkerController;
    /**
     * Minimum time in ms from the start of a scan (state 1) to a scheduled restart; see
     * scheduleRestart.
     */
    long resetDelay = 2000L;
    /**
     * Mirrors onHiddenChanged; while true, reStartScan returns early and onResume skips its
     * report.
     */
    private boolean hidden = false;
    TextView scanGuideInfo = null;
    private float scanDelayScale = -1;
    ImageView closeMarker;
    SimpleDraweeView activityCenterView;
    private SimpleDraweeView activityLeftView;
    private SimpleDraweeView activityRightView;
    private SimpleDraweeView advertView;

    boolean recordValid = true;
    boolean recording = false;
    /**
     * Set by the photo button; blocks an "auto" jump in gotoActivity until reStartScan or onStop
     * clears it.
     */
    private boolean takingPhoto = false;
    /**
     * True when an activity id above 0 was passed in; this flow skips the motion scan, scan
     * animation, advert and guide images, and shows the back button.
     */
    boolean isArFlow = false;
    private boolean isABTestNew = false;
    /**
     * Read from the flow_type extra; the value 1 keeps the back button visible even outside AR
     * flow.
     */
    private long flowType = -1;
    private LinearLayout takeTextLayout;
    private TextView takeTextLeft;
    private TextView takeTextCenter;
    private TextView takeTextRight;
    private ImageView recordPhotoImage = null;
    private JDToast toast = null;

    MotionScanner motionScanner;

    private SimpleDraweeView arGuideView;
    private JDProgressBar progressBar;
    ActivityInfo activityInfo;
    ImageView scanImage1;
    ImageView scanImage2;
    private ImageView backButton;
    GlobalUIConfig uiConfig;

    private ScaleAnimation scanAnim1;
    ScaleAnimation scanAnim2;

    private FrameLayout cameraView;

    private RelativeLayout arXViewLayout;

    RelativeLayout recogAnimateBg;
    private ImageView recogAnimateView;
    AnimationDrawable recogAnimation;
    CirclePercentView recordButton;
    private CirclePercentView takePhotoButton;
    RelativeLayout takeRecordLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caches the host activity and its application context; onCreateView inflates with that
        // context, so this must run first.
        super.onCreate(savedInstanceState);
        Logger.i("MainFragment::onCreate(0424)");
        activity = getActivity();
        appContext = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.i("MainFragment::onCreateView()");

        // Picks the layout from the isABTestNew argument. getLong returns 0 for a missing key, so
        // without an activity_id extra activityId becomes 0 and isArFlow stays false.
        int layId;
        Bundle extras = getArguments();
        if (extras != null) {
            isABTestNew = extras.getBoolean("isABTestNew", false);
        }
        if (isABTestNew) {
            layId = R.layout.fragment_main_new;
        } else {
            layId = R.layout.fragment_main;
        }

        View view = LayoutInflater.from(appContext)
                .inflate(layId, container, false);
        if (extras != null) {
            activityId = extras.getLong("activity_id");
            flowType = extras.getLong("flow_type");
        }
        if (activityId > 0) {
            isArFlow = true;
        }
        Logger.i("MainFragment::onCreateView()" + "mActivityId=" + activityId + ";mIsARFlow=" + isArFlow + ";mIsABTestNew=" + isABTestNew);

        return view;
    }

    /**
     * Takes new extras for a running fragment. A change counts only if an id was already set and
     * the new one differs: 12 then 15 restarts the scan, 12 then 12 or -1 then 15 does not.
     * isArFlow, the back button and the guide text are recomputed either way.
     */
    public final void onNewIntent(final Bundle extras) {
        boolean changed = false;
        if (extras != null) {
            try {
                long tmp = extras.getLong("activity_id");
                if (activityId != -1 && activityId != tmp) {
                    activityChanged = true;
                    changed = true;
                }
                activityId = tmp;
                flowType = extras.getLong("flow_type");
            } catch (Exception ex) {
                Logger.e("MainFragment::onNewIntent()e=" + ex.toString());
            }
        }
        isArFlow = activityId > 0;
        updateVisibility();
        // onStart has run before a new intent, so a changed id restarts the scan here.
        if (changed && isAdded()) {
            // Drops a pending AR-flow restart message so the direct call below does not run twice.
            handler.removeMessages(Config.MSG_RESTART_SCAN);
            reStartScan();
        }
    }

    /**
     * Unchecked generic cast: the target type comes from the caller's variable, so a wrong view
     * type fails with ClassCastException at the assignment, which onViewCreated's catch logs.
     * Needs getView(), so it is valid only from onViewCreated on.
     */
    @SuppressWarnings("unchecked")
    private <T> T findView(int wid) {
        return (T) getView().findViewById(wid);
    }

    /**
     * The back button shows in AR flow or when flowType is 1; the scan guide text is hidden only
     * in AR flow.
     */
    private void updateVisibility() {
        if (backButton != null && (isArFlow || flowType == 1)) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        if (isArFlow && scanGuideInfo != null) {
            scanGuideInfo.setVisibility(View.INVISIBLE);
        } else {
            scanGuideInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binds views and listeners and builds the animations, XViewLoader and MotionScanner. On
        // supported devices it then creates ARMarkerController and starts the global config
        // download. Any exception is logged and ends setup early, leaving the later fields null.
        super.onViewCreated(view, savedInstanceState);
        Logger.i("MainFragment::onViewCreated()");
        try {
            activityCenterView = findView(R.id.iv_goto_activity);
            activityCenterView.setOnClickListener(this);

            activityLeftView = findView(R.id.iv_goto_activity_left);
            activityLeftView.setOnClickListener(this);

            activityRightView = findView(R.id.iv_goto_activity_right);
            activityRightView.setOnClickListener(this);

            closeMarker = findView(R.id.close_maker);
            closeMarker.setOnClickListener(this);
            advertView = findView(R.id.advert_view_id);
            advertView.setOnClickListener(this);

            arGuideView = findView(R.id.ar_guide_view_id);
            arGuideView.setOnClickListener(this);
            musk = findView(R.id.musk);
            musk.setOnClickListener(this);
            progressBar = findView(R.id.progressbar);
            backButton = findView(R.id.back_button_id);
            backButton.setOnClickListener(this);
            cameraView = findView(R.id.camera_view_fl);
            scanImage1 = findView(R.id.scan_animation_img1);
            scanImage2 = findView(R.id.scan_animation_img2);

            recogAnimateBg = findView(R.id.recog_animate_bg_img);
            recogAnimateView = findView(R.id.recog_animate_img);

            arXViewLayout = findView(R.id.ar_xview_layout);
            scanGuideInfo = findView(R.id.scan_guide_info);
            // Must follow the lookups of backButton and scanGuideInfo, which it reads.
            updateVisibility();

            takeRecordLayout = findView(R.id.take_record_layout);
            takeTextLayout = findView(R.id.take_record_text_layout);
            takeTextLeft = findView(R.id.take_text_left);
            takeTextLeft.setOnClickListener(this);
            takeTextCenter = findView(R.id.take_text_center);
            takeTextRight = findView(R.id.take_text_right);
            takeTextRight.setOnClickListener(this);

            recordPhotoImage = findView(R.id.record_photo_img);
            recordPhotoImage.setOnClickListener(this);
            takePhotoButton = findView(R.id.take_photo);
            recordButton = findView(R.id.take_record);
            // Sets the span the button's percent refers to; stopRecord converts that percent back
            // to milliseconds.
            recordButton.setDuration(Config.RECORD_DURATION);
            takePhotoButton.setOnClickListener(this);
            recordButton.setOnClickListener(this);
            recordButton.setListener(new RecordProgressListener(this));

            xViewLoader = new XViewLoader(activity, this, arXViewLayout);

            // Grows the scan image from 1x to 500x around its centre every 3200 ms, repeating
            // until showScanAnimate clears it.
            scanAnim1 = new ScaleAnimation(1.f, 500.f, 1.f,
                    500.f, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            scanAnim1.setRepeatCount(Animation.INFINITE);
            scanAnim1.setDuration(3200);

            // Same settings as scanAnim1.
            scanAnim2 = new ScaleAnimation(1.f, 500.f, 1.f,
                    500.f, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            scanAnim2.setRepeatCount(Animation.INFINITE);
            scanAnim2.setDuration(3200);

            initRecogAnimation();

            // Created before the device check so onPause and onStop can call stopShakeDetection on
            // any device.
            motionScanner = new MotionScanner(this, activityInfoCallback);

            // On unsupported devices setup stops after a message dialog, leaving
            // arMarkerController null; this is why frame, click and lifecycle code test it for
            // null.
            if (isUnsupportedDevice()) {
                DialogUtil.showMessage(activity, "十分抱歉，本功能暂未能支持您的机型");
                Logger.i("onCreateView()not support version,return!");
                return;
            }
            arMarkerController = new ARMarkerController(this, this, arHostCallback);

            // In AR flow markFinished is called at once; onNewFrame also never starts
            // MotionScanner in this flow.
            if (isArFlow) {
                arMarkerController.markFinished();
            }
            // The result arrives through globalConfigCallback.
            DownloadManager.checkAndDownload(activity, globalConfigCallback);
        } catch (Exception ex) {
            Logger.e("onViewCreated error,e=" + ex.toString());
        }
    }

    private void initRecogAnimation() {
        // Builds a looping frame animation from recogDrawables at 25 ms per frame, so the 40
        // frames make one 1000 ms cycle. recogDrawables is a field initializer, so it is filled in
        // the constructor, before this runs, even though it is declared at the end of the class.
        recogAnimation = new AnimationDrawable();
        for (int i = 0; i < recogDrawables.length; i++) {
            Drawable d = getResources().getDrawable(recogDrawables[i]);
            recogAnimation.addFrame(d, 25);
        }
        recogAnimation.setOneShot(false);
        recogAnimateView.setBackgroundDrawable(recogAnimation);
    }

    public final void showScanAnimate(boolean start) {
        // Resets the mask and both scan images to hidden with no animation, so a call with false
        // just stops the effect. With true, and only outside AR flow, it shows the mask, starts
        // scanAnim1 on image 1 and posts MSG_HIDE_SCAN_ANIM to the shared handler 1500 ms later.
        musk.setVisibility(View.INVISIBLE);
        scanImage1.setVisibility(View.INVISIBLE);
        scanImage2.setVisibility(View.INVISIBLE);
        scanImage1.clearAnimation();
        scanImage2.clearAnimation();

        if (!isArFlow && start) {
            musk.setVisibility(View.VISIBLE);
            // start flash img1
            scanImage1.startAnimation(scanAnim1);
            scanImage1.setVisibility(View.VISIBLE);
            if (Config.DEBUG) {
                Logger.i("showScanAnimate()start img1");
            }

            handler.sendEmptyMessageDelayed(Config.MSG_HIDE_SCAN_ANIM, 1500L);
        }
    }

    public final void showRecogAnimate(boolean bshow) {
        // Returns early when the overlay's visibility already matches the request, e.g. asking to
        // show while it is VISIBLE.
        if ((recogAnimateBg.getVisibility() == View.VISIBLE) == bshow) {
            if (Config.DEBUG) {
                Logger.i("showRecogAnimate() loading animater already " + bshow);
            }
            return;
        }
        int visibleState = View.VISIBLE;
        if (!bshow) {
            visibleState = View.INVISIBLE;
        }

        final int visibleState2 = visibleState;
        // The change is posted through runOnUiThread, so this may be called off the UI thread;
        // bringToFront keeps the shown overlay above the other views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recogAnimateBg.setVisibility(visibleState2);
                if (visibleState2 == View.VISIBLE) {
                    recogAnimateBg.bringToFront();
                }
            }
        });
    }

    public final void updateAdvert(boolean bshow) {
        // Shows the advert only when asked, a config with img_url exists and the flow is not AR.
        // Hiding, or a missing config or URL, always hides it. In AR flow with a URL and show
        // requested, the view is left as it was.
        int visibleState = View.VISIBLE;
        if (!bshow) {
            visibleState = View.INVISIBLE;
        }
        if (uiConfig != null && !TextUtils.isEmpty(uiConfig.img_url) && bshow) {
            if (!isArFlow) {
                try {
                    advertView.setImageURI(Uri.parse(uiConfig.img_url));
                    // The image is set both by URI and through the loader; a load error is logged
                    // and the view is still made visible.
                    JDImageUtils.displayImage(uiConfig.img_url, advertView, null, false);
                } catch (Exception ex) {
                    Logger.e(ex.toString());
                }
                advertView.setVisibility(visibleState);
            }
        } else {
            advertView.setVisibility(View.INVISIBLE);
        }
    }

    public final void updateArGuide(boolean bshow) {
        // Same rules as updateAdvert, using default_img_url, but a hidden guide is GONE so it
        // takes no layout space.
        int visibleState = View.VISIBLE;
        if (!bshow) {
            visibleState = View.GONE;
        }
        if ((uiConfig != null && !TextUtils.isEmpty(uiConfig.default_img_url) && bshow)) {
            if (!isArFlow) {
                try {
                    arGuideView.setImageURI(Uri.parse(uiConfig.default_img_url));
                    JDImageUtils.displayImage(uiConfig.default_img_url, arGuideView, null, false);
                } catch (Exception ex) {
                    Logger.e(ex.toString());
                }
                arGuideView.setVisibility(visibleState);
            }
        } else {
            arGuideView.setVisibility(View.GONE);
        }
    }

    /**
     * Passed only with the centre activity icon's image load.
     */
    private JDImageLoadingListener imageLoadingListener
            = new ImageLoadListener(this);

    final void updateActivityIcons(boolean bshown) {
        // Each of the three icons is loaded and shown only when it is not already visible and both
        // its icon and URL are non-empty, so repeated calls do not reload images. Showing reads
        // activityInfo, which must be set; hiding makes all three INVISIBLE.
        if (bshown) {
            if (activityCenterView.getVisibility() != View.VISIBLE &&
                    !TextUtils.isEmpty(activityInfo.activity_icon)
                    && !TextUtils.isEmpty(activityInfo.activity_url)) {
                activityCenterView.setImageURI(Uri.parse(activityInfo.activity_icon));
                activityCenterView.setVisibility(View.VISIBLE);
                JDImageUtils.displayImage(activityInfo.activity_icon,
                        activityCenterView, null, false, imageLoadingListener, null);
            }
            if (activityLeftView.getVisibility() != View.VISIBLE &&
                    !TextUtils.isEmpty(activityInfo.left_activity_icon)
                    && !TextUtils.isEmpty(activityInfo.left_activity_url)) {
                activityLeftView.setImageURI(Uri.parse(activityInfo.left_activity_icon));
                activityLeftView.setVisibility(View.VISIBLE);
                JDImageUtils.displayImage(activityInfo.left_activity_icon, activityLeftView);
            }
            if (activityRightView.getVisibility() != View.VISIBLE &&
                    !TextUtils.isEmpty(activityInfo.right_activity_icon)
                    && !TextUtils.isEmpty(activityInfo.right_activity_url)) {
                activityRightView.setImageURI(Uri.parse(activityInfo.right_activity_icon));
                activityRightView.setVisibility(View.VISIBLE);
                JDImageUtils.displayImage(activityInfo.right_activity_icon, activityRightView);
            }
        } else {
            activityCenterView.setVisibility(View.INVISIBLE);
            activityLeftView.setVisibility(View.INVISIBLE);
            activityRightView.setVisibility(View.INVISIBLE);
        }
    }

    // 拍照相关
    String callbackParams;
    /**
     * Requested compression quality from the last getPicture request; onNewFrame uses it only
     * within 1..100.
     */
    private int quality;

    public final void showBackButton() {
        backButton.setVisibility(View.VISIBLE);
        // bringToFront keeps the button above overlays added later.
        backButton.bringToFront();
    }

    public final void handleXViewRequest(String params) {
        // Handles only the getPicture action. cb_params and quality are stored on every such
        // request, but the photo state moves from IDLE to PENDING only when isPicEnable is 1. A
        // request while a picture is pending or being sent leaves the state alone. Invalid JSON is
        // logged and ignored.
        try {
            JSONObject jsonObject = new JSONObject(params);
            if (jsonObject.optString("action").equals("getPicture")) {
                int isPicEnable = jsonObject.optInt("isPicEnable");
                callbackParams = jsonObject.optString("cb_params");
                quality = jsonObject.optInt("quality");
                if (isPicEnable == 1) {
                    if (photoState == Config.PHOTO_IDLE) {
                        photoState = Config.PHOTO_PENDING;
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e("onXViewRequest()e=" + ex.toString());
        }
    }

    /**
     * Photo request state: handleXViewRequest moves it from IDLE to PENDING, and onNewFrame moves
     * it from PENDING to SENDING.
     */
    int photoState = Config.PHOTO_IDLE;
    /**
     * Cleared in onResume and onStart so the first frame afterwards recalibrates with the current
     * frame size.
     */
    private boolean calibrated = false;

    @Override
    public void onNewFrame(byte[] frame_data, int width, int height) {
        // Every frame goes to the renderer first. Because of the else-if, the first frame after a
        // resume only calibrates, and the motion scan starts on the next frame, once per scan. On
        // unsupported devices there is no controller, so the scan starts on the first frame.
        // Exceptions are logged and the frame is dropped.
        try {
            RendererController.Instance().onFrame(frame_data, width, height);
            if (!calibrated && arMarkerController != null) {
                Logger.i("MainFragment::onNewFrame() calibrate..");
                arMarkerController.calibrate(width, height);
                calibrated = true;
            } else if (!frameHandled) {
                frameHandled = true;
                if (!isArFlow) {
                    motionScanner.startScan(width, height);
                }
            }

            // state 5: the XView is displayed
            if (photoState == Config.PHOTO_PENDING &&
                    getScanState() == 5 && arXViewLayout.getVisibility() == View.VISIBLE) {
                // Set before compressing so later frames do not start a second capture.
                photoState = Config.PHOTO_SENDING;
                // Quality example: 60 stays 60, while 0, a negative value or 150 fall back to 80.
                int qual = 80;
                if (quality > 0 && quality <= 100) {
                    qual = quality;
                }
                IntentUtil.compressFrame(frame_data, width, height,
                        qual, pictureCallback);
            }

            if (arMarkerController != null) {
                arMarkerController.requestRender();
            }
            // Outside AR flow, frames go to MotionScanner while scanning and to the marker
            // controller while a marker is shown; other states drop them.
            if (!isArFlow) {
                // state 1: scanning, state 4: marker displayed
                if (getScanState() == 1) {
                    motionScanner.queueFrame(frame_data);
                } else if (getScanState() == 4 && arMarkerController != null) {
                    arMarkerController.pushFrame(frame_data, width, height);
                }
            }
        } catch (Exception ex) {
            Logger.e("MainFragment::onNewFrame()error=" + ex.toString());
        }
    }

    static boolean isUnsupportedDevice() {
        // True below API 19 or on either of two listed model names; onViewCreated then skips
        // creating the AR controller.
        return android.os.Build.VERSION.SDK_INT < 19
                || android.os.Build.MODEL.equals("TAH-AN00")
                || android.os.Build.MODEL.equals("SM-F9000");
    }

    public final void showToast(int resId) {
        // Cancels the previous toast so a new message replaces it instead of queueing behind it; a
        // failed cancel is only logged.
        if (toast != null) {
            try {
                toast.cancel();
            } catch (Exception ex) {
                Logger.e(ex.toString());
            }
        }
        toast = new JDToast(activity, (byte) 2);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setText(resId);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public final void reStartScan() {
        // A visible XView blocks the restart unless this is AR flow with a changed activity; in
        // that case the XView is dismissed and the flag cleared. A hidden fragment also blocks the
        // restart.
        try {
            if (arXViewLayout.getVisibility() == View.VISIBLE) {
                if (!isArFlow || !activityChanged) {
                    Logger.i("reStartScan()XView is visible,not start scan!!");
                    return;
                }
                xViewLoader.dismiss();
                activityChanged = false;
            }
            if (hidden) {
                Logger.i("reStartScan()fragment has hidden!!");
                return;
            }
            // Only logs; the restart still proceeds and hides this overlay below.
            if (recogAnimateBg.getVisibility() == View.VISIBLE) {
                Logger.i("reStartScan()Downloading resource!!!");
            }

            Logger.i("reStartScan()");
            showScanAnimate(true);
            updateAdvert(true);
            updateArGuide(true);
            showRecogAnimate(false);

            takeRecordLayout.setVisibility(View.INVISIBLE);
            updateActivityIcons(false);
            closeMarker.setVisibility(View.INVISIBLE);

            // Entering state 1 also stamps scanStartTime; clearing frameHandled lets the next
            // frame start MotionScanner again.
            setScanState(1);
            frameHandled = false;
            recording = false;
            takingPhoto = false;

            // commit writes the reset scan count synchronously before continuing.
            CommonUtil.getJdSharedPreferences()
                    .edit().putInt(Config.KEY_SCAN_COUNT, 0).commit();

            // In AR flow another restart message is posted 500 ms later; onNewIntent removes it
            // before running its own restart.
            if (isArFlow) {
                handler.sendEmptyMessageDelayed(Config.MSG_RESTART_SCAN, 500);
            }
        } catch (Exception ex) {
            Logger.e("reStartScan()exception=" + ex.toString());
            ex.printStackTrace();
        }
    }

    public final void scheduleRestart() {
        // Delays the restart so at least resetDelay passes after the scan began. With resetDelay
        // 2000 and 500 ms elapsed, RestartRunnable runs after 1500 ms. With 2500 ms elapsed the
        // delay is -500, which Handler treats as 0.
        long elapsed = System.currentTimeMillis() - scanStartTime;
        handler.postDelayed(new RestartRunnable(this), resetDelay - elapsed);
    }

    /**
     * Recognition failed, found nothing or found an ended activity: tell the user and scan again.
     */
    public final void showError() {
        showToast(R.string.recognize_failed);
        scheduleRestart();
    }

    /**
     * The marker models are loaded.
     */
    public final void onArReady() {
        // scheduleShowTip sends MSG_SHOW_TIP 5000 ms later.
        scheduleShowTip();
    }

    public final void onXViewClosed() {
        reStartScan();
    }

    public final void setXViewLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by comparing the clicked view with the stored fields; unlisted views do
        // nothing.
        if (view == backButton) {
            activity.finish();
        } else if (view == closeMarker) {
            Logger.i("onClick()mCloseMaker");
            if (arMarkerController != null) {
                arMarkerController.suspend();
            }
            reStartScan();
        } else if (view == activityCenterView) {
            Logger.i("onClick()mIvGotoActivity");
            // gotoActivity refuses unless the state is 4; activityInfo must already be set.
            gotoActivity(activityInfo.activity_url);
        }
        else if (view == activityLeftView) {
            Logger.i("onClick()mIvGotoActivity");
            gotoActivity(activityInfo.left_activity_url);
        }
        else if (view == activityRightView) {
            Logger.i("onClick()mIvGotoActivity");
            gotoActivity(activityInfo.right_activity_url);
        } else if (view == advertView) {
            Logger.i("onClick()mAdvertView");
            if (uiConfig != null && !TextUtils.isEmpty(uiConfig.redirect_url)) {
                ReportUtil.report(getActivity(), ReportUtil.TYPE_ADVERT_CLICK, uiConfig.redirect_url, 0L);
                DeepLinkMHelper.startWebActivity(activity, uiConfig.redirect_url);
            }
        } else if (view == arGuideView) {
            Logger.i("onClick()mArGuideView");
            if (uiConfig != null && !TextUtils.isEmpty(uiConfig.default_redirect_url)) {
                ReportUtil.report(getActivity(), ReportUtil.TYPE_GUIDE_CLICK, uiConfig.default_redirect_url, 0L);
                DeepLinkMHelper.startWebActivity(activity, uiConfig.default_redirect_url);
            }
        } else if (view == musk) {
            Logger.i("onClick()musk");
            // do nothing...
        } else if (view == takePhotoButton) {
            takingPhoto = true;
            // The visible window frame gives the capture size, which is passed to setRenderParams
            // together with a CaptureCallback.
            Rect outRect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            ReportUtil.report(activity, ReportUtil.TYPE_TAKE_PHOTO, "", activityInfo.activity_id);
            arMarkerController.setRenderParams(outRect.width(), outRect.height(),
                    new CaptureCallback(this));
        } else if (view == recordButton) {
            Logger.i("onClickScreenRecord()");
            // A click while the controller is rendering is a manual stop; otherwise it starts a
            // recording, but only in state 4.
            if (arMarkerController != null && arMarkerController.isRendering()) {
                stopRecord(false);
            } else {
                int nScanState = getScanState();
                // only while the marker is displayed (state 4)
                if (nScanState != 4) {
                    Logger.e("stopping record,cannot record again!");
                } else {
                    ReportUtil.report(activity, ReportUtil.TYPE_START_RECORD, "", activityInfo.activity_id);
                    // Hiding closeMarker removes the way to close the marker while recording; the
                    // recording itself starts through a render event queued on the controller.
                    closeMarker.setVisibility(View.INVISIBLE);
                    recording = true;
                    arMarkerController.queueRenderEvent(new RecordRenderCallback(this));
                }
            }
        } else if (view == takeTextLeft) {
            changeToRecord();
        } else if (view == takeTextRight) {
            changeToTakePhoto();
        } else if (view == recordPhotoImage) {
            // Toggles modes based on which button is currently visible.
            if (recordButton.getVisibility() == View.VISIBLE) {
                changeToTakePhoto();
            } else {
                changeToRecord();
            }
        }
    }

    private void changeToTakePhoto() {
        // Refused while the controller is rendering, so a running recording keeps its stop button;
        // changeToRecord has no such check.
        if (arMarkerController != null && arMarkerController.isRendering()) {
            Logger.i("changtoTakePhoto() recoding ,cannot change!");
        } else {
            takeTextRight.setVisibility(View.INVISIBLE);
            takeTextLeft.setVisibility(View.VISIBLE);
            takeTextCenter.setText(R.string.capture);
            recordButton.setVisibility(View.INVISIBLE);
            takePhotoButton.setVisibility(View.VISIBLE);
            recordPhotoImage.setImageResource(R.drawable.btn_icon_photo);
        }
    }

    public final void changeToRecord() {
        // Shows the record button and the right-hand label that switches back to photo mode.
        takeTextLeft.setVisibility(View.INVISIBLE);
        takeTextRight.setVisibility(View.VISIBLE);
        takeTextCenter.setText(R.string.record);
        recordButton.setVisibility(View.VISIBLE);
        takePhotoButton.setVisibility(View.INVISIBLE);
        recordPhotoImage.setImageResource(R.drawable.btn_icon_record);
    }

    public final FrameLayout getCameraView() {
        return cameraView;
    }

    public final void scheduleShowTip() {
        handler.sendEmptyMessageDelayed(Config.MSG_SHOW_TIP, 1000 * 5);
    }

    public final void gotoActivity(String activityUrl) {
        // Works only in state 4. The URL "auto" stands for activityInfo.activity_url and is
        // refused while a photo is being taken. An empty URL shows a toast instead of opening
        // anything; otherwise the jump is reported and opened as a web activity.
        int nScanState = getScanState();
        if (nScanState != 4) {
            Logger.e("cannot goto activity,scan state is " + stateName(getScanState()));
        } else {
            if (activityUrl != null && activityUrl.equals("auto")) {
                // state 6: waiting for the recording to stop
                if (getScanState() == 6) {
                    Logger.e("stoping video,can't jump...");
                    return;
                }
                if (takingPhoto) {
                    Logger.e("taking photo,can't jump...");
                    return;
                }
                activityUrl = activityInfo.activity_url;
            }

            if (TextUtils.isEmpty(activityUrl)) {
                ToastUtils.shortToast("无效的活动链接");
            } else {
                ReportUtil.report(activity, ReportUtil.TYPE_GOTO_ACTIVITY,
                        activityUrl, activityInfo.activity_id, isArFlow);
                Logger.i("onClickMoreActivities()mActivityId="
                        + activityInfo.activity_id + ";activity_url=" + activityUrl);
                DeepLinkMHelper.startWebActivity(activity, activityUrl);
            }
        }
    }

    /**
     * A manual stop below 1000 ms shows a toast, sets recordValid to false and returns before the
     * report and before the move to state 6. The release event has already been queued by then. An
     * automatic stop always reports a fixed 10 000 ms.
     */
    public final void stopRecord(boolean auto) {
        // Only acts while the controller is rendering; otherwise it just logs.
        if (arMarkerController != null && arMarkerController.isRendering()) {
            arMarkerController.queueReleaseEvent();
            long duration;
            if (!auto) {
                int recordPercent = recordButton.stop();
                // With a 10 000 ms duration, 8 percent gives 800 ms, below the 1000 ms cutoff,
                // while 15 percent gives 1500 ms and is accepted.
                duration = Config.RECORD_DURATION * recordPercent / 100;
                Logger.i("stopRecord()recordPercent="
                        + recordPercent + ";recordTime=" + duration);
                if (duration < 1000) {
                    showToast(R.string.record_time_too_short);
                    recordValid = false;
                    return;
                }
            } else {
                duration = Config.RECORD_DURATION;
            }

            ReportUtil.report(activity, ReportUtil.TYPE_STOP_RECORD, Long.toString(duration), activityInfo.activity_id);
            // A valid stop shows the recognition overlay and moves to state 6, which gotoActivity
            // treats as waiting for the recording to stop.
            recordValid = true;
            showRecogAnimate(true);
            setScanState(6);
            Logger.i("stopRecord() wait stop...");
        } else {
            Logger.i("MainFragment::stopRecord()error,not recording state!");
        }
    }

    public final void openShare(boolean isVideo) {
        // The source path is the FileUtil save path plus the video or image suffix; without
        // activityInfo the activityId extra gets a fixed fallback.
        Intent intent = new Intent(getContext(), ShareActivity.class);
        intent.putExtra("isVideo", isVideo);
        intent.putExtra("activityId", activityInfo != null ? activityInfo.activity_id : 42);
        if (isVideo) {
            intent.putExtra("sourcePath", FileUtil.getSavePath(appContext) + Config.VIDEO_SUFFIX);
        } else {
            intent.putExtra("sourcePath", FileUtil.getSavePath(appContext) + Config.IMAGE_SUFFIX);
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Registered before super and unregistered in onPause, keeping the pair balanced across
        // resume and pause.
        CommonUtil.getJdSharedPreferences()
                .registerOnSharedPreferenceChangeListener(prefListener);
        super.onResume();
        Logger.i("MainFragment::onResume()");

        // Cleared so the next frames recalibrate and start the motion scan again.
        frameHandled = false;
        calibrated = false;

        // Posts ResumeRunnable after RESUME_DELAY and replaces any pending resume timeout with a
        // new 25 000 ms one.
        handler.postDelayed(new ResumeRunnable(this), Config.RESUME_DELAY);
        handler.removeMessages(Config.MSG_RESUME_TIMEOUT);
        handler.sendEmptyMessageDelayed(Config.MSG_RESUME_TIMEOUT, 25000);

        // Reports only while the fragment is shown.
        if (!hidden) {
            ReportUtil.report(activity, activityId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.i("MainFragment::onStart()");

        // Resets the controller when one exists, then restarts the scan; onStart follows
        // onViewCreated, so the views are bound by now.
        if (arMarkerController != null) {
            arMarkerController.reset();
            calibrated = false;
        }
        reStartScan();
    }

    SharedPreferences.OnSharedPreferenceChangeListener prefListener
            = new ConfigChangeListener(this);

    @Override
    public void onPause() {
        Logger.i("MainFragment::onPause()");
        CommonUtil.getJdSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(prefListener);
        // Outside AR flow a running recording is stopped and released here; in AR flow that is
        // left to onStop. Shake detection stops in both cases.
        if (!isArFlow && arMarkerController != null && arMarkerController.isRendering()) {
            recordButton.stop();
            arMarkerController.queueReleaseEvent();
        }
        motionScanner.stopShakeDetection();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.i("MainFragment::onDestroyView()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i("MainFragment::onDetach()");
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        Logger.i("MainFragment::onAttachFragment()");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.i("MainFragment::onAttach()");
    }

    @Override
    public void onStop() {
        Logger.i("MainFragment::onStop()" +
                "isResumed()=" + isResumed() + ";isVisible="
                + isVisible());
        // Hides the marker UI, stops and releases any running recording, clears the recording
        // flags, suspends the controller and stops both animations before super.onStop.
        updateActivityIcons(false);
        closeMarker.setVisibility(View.INVISIBLE);

        if (arMarkerController != null && arMarkerController.isRendering()) {
            recordButton.stop();
            arMarkerController.queueReleaseEvent();
        }
        recording = false;
        takingPhoto = false;

        if (arMarkerController != null) {
            arMarkerController.suspend();
        }
        motionScanner.stopShakeDetection();
        showScanAnimate(false);
        showRecogAnimate(false);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending message and runnable on the shared handler, so no restart, tip or
        // timeout runs after destruction; the controller is then stopped.
        handler.removeCallbacksAndMessages(null);
        if (arMarkerController != null) {
            arMarkerController.stop();
        }
        Logger.i("MainFragment::onDestroy()" +
                "isResumed()=" + isResumed() + ";isVisible=" + isVisible());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.i("MainFragment::onHiddenChanged()hidden=" + hidden);
        super.onHiddenChanged(hidden);
        // Stored first because reStartScan checks it.
        this.hidden = hidden;

        // All further work needs arMarkerController, so on unsupported devices only the flag
        // changes. Hiding stops a running recording; any change dismisses the XView, and showing
        // again reports and restarts the scan.
        if (arMarkerController != null) {
            arMarkerController.setHidden(hidden);
            if (hidden && arMarkerController.isRendering()) {
                recordButton.stop();
                arMarkerController.queueReleaseEvent();
            }
            motionScanner.stopShakeDetection();
            xViewLoader.dismiss();
            if (!hidden) {
                ReportUtil.report(activity, isArFlow);
                reStartScan();
            }
        }
    }

    public final synchronized void setScanState(int newState) {
        // Synchronized with getScanState so readers on other threads see the latest value.
        // Entering state 1 stamps scanStartTime, which scheduleRestart measures from; other states
        // leave it as it is.
        scanState = newState;
        if (scanState == 1) {
            scanStartTime = System.currentTimeMillis();
        }
        if (Config.DEBUG) {
            Logger.i("set state to " + stateName(newState));
        }
    }

    public final synchronized int getScanState() {
        return scanState;
    }

    private static String stateName(int state) {
        // Used for logs only: 0 to 5 map to names, and any other value maps to ERROR.
        return state == 0 ? "SCAN_STATE_NONE" :
                (state == 1 ? "SCAN_STATE_SCANNING" :
                        (state == 2 ? "SCAN_STATE_RECOGNIZING" :
                                (state == 3 ? "SCAN_STATE_DOWNLOADING" :
                                        (state == 4 ? "SCAN_STATE_DISPLAY_MAKER" :
                                                (state == 5 ? "SCAN_STATE_DISPLAY_XVIEW" : "ERROR")))));
    }

    /**
     * 0 none, 1 scanning, 2 recognizing, 3 downloading, 4 marker shown, 5 XView shown; stopRecord
     * also sets 6. Read and written only through the synchronized accessors.
     */
    private int scanState = 0;

    private long scanStartTime;

    boolean initialized = false;

    /**
     * Whether MotionScanner has been started for the current scan; cleared by reStartScan and
     * onResume.
     */
    private boolean frameHandled = false;

    /**
     * These callback objects are built with this fragment when it is constructed, so they exist
     * before onViewCreated hands them to ARMarkerController, MotionScanner and DownloadManager.
     */
    final ArHost arHostCallback
            = new ArHost(this);

    DownloadManager.DownloadCallback<ActivityInfo> activityInfoCallback
            = new ActivityInfoCallback(this);

    private IntentUtil.ByteArrayCallback pictureCallback
            = new PictureResultCallback(this);

    private DownloadManager.DownloadCallback globalConfigCallback
            = new GlobalConfigCallback(this);

    private View musk;
    /**
     * Uses the Looper of the thread that constructs the fragment; messages such as
     * MSG_RESTART_SCAN, MSG_SHOW_TIP, MSG_HIDE_SCAN_ANIM and MSG_RESUME_TIMEOUT go to
     * ScanHandlerCallback.
     */
    Handler handler = new Handler(new ScanHandlerCallback(this));

    /**
     * 40 frame resources that initRecogAnimation plays in this order.
     */
    private int[] recogDrawables = new int[]{
            R.drawable.recog00,
            R.drawable.recog02,
            R.drawable.recog04,
            R.drawable.recog06,
            R.drawable.recog08,
            R.drawable.recog10,
            R.drawable.recog12,
            R.drawable.recog14,
            R.drawable.recog16,
            R.drawable.recog18,
            R.drawable.recog20,
            R.drawable.recog22,
            R.drawable.recog24,
            R.drawable.recog26,
            R.drawable.recog28,
            R.drawable.recog30,
            R.drawable.recog32,
            R.drawable.recog34,
            R.drawable.recog36,
            R.drawable.recog38,
            R.drawable.recog40,
            R.drawable.recog42,
            R.drawable.recog44,
            R.drawable.recog46,
            R.drawable.recog48,
            R.drawable.recog50,
            R.drawable.recog52,
            R.drawable.recog54,
            R.drawable.recog56,
            R.drawable.recog58,
            R.drawable.recog60,
            R.drawable.recog62,
            R.drawable.recog64,
            R.drawable.recog66,
            R.drawable.recog68,
            R.drawable.recog70,
            R.drawable.recog72,
            R.drawable.recog74,
            R.drawable.recog76,
            R.drawable.recog78
    };
}
