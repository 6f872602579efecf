/*
 * Result screen for a captured photo or video whose path, type and activity id come from intent
 * extras. Rescan closes the screen. Share and save send messages to a handler on a private
 * background thread, and the upload and album-copy methods are synchronized on the activity
 * together with the path accessors. An upload JPEG-encodes the photo, or the video's first sync
 * frame plus the raw video bytes, and hands them to UploadManager. Results come back through
 * uploadCallback. While the recognition overlay is visible, every button tap is ignored, and share
 * info is cached after the panel is first shown.
 */
package com.jd.lib.matrixar;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.model.PhotoShareInfo;
import com.jd.lib.matrixar.util.DownloadManager;
import com.jd.lib.matrixar.util.FileUtil;
import com.jd.lib.matrixar.util.IntentUtil;
import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.util.ReportUtil;
import com.jd.lib.matrixar.util.UploadManager;
import com.weltetia.common.BaseActivity;
import com.weltetia.common.entity.ShareInfo;
import com.weltetia.common.permission.PermissionHelper;
import com.weltetia.common.utils.ShareUtil;
import com.weltetia.jdsdk.widget.JDToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import lombok.SneakyThrows;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Writing to the shared image and video folders is the only permission that saving needs.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private String videoPath;
    private String imagePath;
    private VideoView videoView;
    private ImageView imageView;
    private LinearLayout shareButton;
    private LinearLayout rescanButton;
    private LinearLayout saveButton;
    ImageView savedImageView;
    /**
     * Read once from the "isVideo" extra; it chooses which of the two paths getPath returns
     * everywhere else.
     */
    private boolean isVideo = false;
    /**
     * Defaults to -1 when the extra is missing; it goes into every report and upload.
     */
    private int activityId;
    /**
     * Becomes true only after a copy returns 0; later save taps then return at once.
     */
    private boolean saved = false;

    /**
     * Started in onCreate and quit in onDestroy. Upload and save run on its looper, so they stay
     * off the UI thread.
     */
    private HandlerThread messageThread;
    Handler messageHandler;
    RelativeLayout recogAnimateBg;
    private ImageView recogAnimateView;
    AnimationDrawable recogAnimation;
    private PhotoShareInfo shareInfo = null;
    /**
     * True between onStop and the next onStart, which clears it.
     */
    boolean stopped = false;

    /**
     * 40 frames at 25 ms each, added in onCreate, make one loop of the overlay animation last 1000
     * ms.
     */
    private int[] recogFrames = new int[] {
            R.drawable.recog00, R.drawable.recog02, R.drawable.recog04, R.drawable.recog06, R.drawable.recog08,
            R.drawable.recog10, R.drawable.recog12, R.drawable.recog14, R.drawable.recog16, R.drawable.recog18,
            R.drawable.recog20, R.drawable.recog22, R.drawable.recog24, R.drawable.recog26, R.drawable.recog28,
            R.drawable.recog30, R.drawable.recog32, R.drawable.recog34, R.drawable.recog36, R.drawable.recog38,
            R.drawable.recog40, R.drawable.recog42, R.drawable.recog44, R.drawable.recog46, R.drawable.recog48,
            R.drawable.recog50, R.drawable.recog52, R.drawable.recog54, R.drawable.recog56, R.drawable.recog58,
            R.drawable.recog60, R.drawable.recog62, R.drawable.recog64, R.drawable.recog66, R.drawable.recog68,
            R.drawable.recog70, R.drawable.recog72, R.drawable.recog74, R.drawable.recog76, R.drawable.recog78
    };

    /**
     * Built when the field is initialised and shared by every upload, including the early failure
     * deliveries in uploadRecognition.
     */
    private DownloadManager.DownloadCallback<PhotoShareInfo> uploadCallback = new ShareUploadCallback(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.DefaultTheme);
        setContentView(R.layout.activity_share);
        shareInfo = null;
        videoView = findViewById(R.id.shared_video_view);
        imageView = findViewById(R.id.shared_image_view);
        rescanButton = findViewById(R.id.share_rescan_btn);
        rescanButton.setOnClickListener(this);
        shareButton = findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);
        saveButton = findViewById(R.id.share_save_btn);
        saveButton.setOnClickListener(this);
        savedImageView = findViewById(R.id.img_save_id);
        recogAnimateBg = findViewById(R.id.recog_animate_bg_img);
        recogAnimateView = findViewById(R.id.recog_animate_img);

        recogAnimation = new AnimationDrawable();
        for (int i = 0; i < recogFrames.length; i++) {
            Drawable frame = getResources().getDrawable(recogFrames[i]);
            // Every frame gets the same 25 ms duration.
            recogAnimation.addFrame(frame, 25);
        }
        // Not one-shot, so the animation repeats until it is stopped.
        recogAnimation.setOneShot(false);
        recogAnimateView.setBackgroundDrawable(recogAnimation);

        Intent i = getIntent();
        if (i != null) {
            isVideo = i.getBooleanExtra("isVideo", false);
            activityId = i.getIntExtra("activityId", -1);
            if (isVideo) {
                videoPath = i.getStringExtra("sourcePath");
                Logger.debug("ShareActivity:playVideo()init videoView...");
                File sourceFile = new File(videoPath);
                // A missing video only logs: listeners are attached only when the file exists, and
                // the view stays hidden.
                if (!sourceFile.exists()) {
                    Logger.error("ShareActivity:playVideo()file " + videoPath + " not exists!");
                }
                else {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setOnPreparedListener(new VideoPreparedListener(this));
                    videoView.setOnCompletionListener(new VideoCompletionListener(this));
                    videoView.setOnErrorListener(new VideoErrorListener(this));
                }
            }
            else {
                imagePath = i.getStringExtra("sourcePath");
                // getPath(false) returns the imagePath just set from the extra.
                File sourceFile = new File(getPath(false));
                if (!sourceFile.exists()) {
                    Logger.error("ShareActivity::displayImage()file " + imagePath + " not exists!");
                    JDToast.makeText(ShareActivity.this, "图片文件不存在", Toast.LENGTH_SHORT).show();
                }
                else {
                    imageView.setVisibility(View.VISIBLE);
                    // Decodes at full size; a null result leaves the view visible but empty.
                    Bitmap bmp = BitmapFactory.decodeFile(sourceFile.toString());
                    if (bmp == null) {
                        Logger.error("ShareActivity::displayImage()decode bitmap error.");
                    }
                    else {
                        imageView.setImageBitmap(bmp);
                    }
                }
            }
        }
        messageThread = new HandlerThread("check-message-coming");
        messageThread.start();
        // The handler is bound to the background looper, which is why upload and save use
        // runOnUiThread for anything that touches views.
        messageHandler = new ShareHandler(this, messageThread.getLooper());

        Logger.debug("ShareActivity onCreate()...");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        // A visible overlay means an upload is in progress, so rescan, share and save are all
        // ignored until it hides.
        if (recogAnimateBg.getVisibility() == View.VISIBLE) {
            Logger.error("click button when uploading...");
            return;
        }

        if (v == rescanButton) {
            // Rescan only closes this screen and returns to the previous one.
            ReportUtil.report(this, ReportUtil.EVENT_RESCAN, "", activityId);
            finish();
        }
        else if (v == shareButton) {
            ReportUtil.report(this, ReportUtil.EVENT_SHARE, "", activityId);
            // Share info from an earlier upload is reused, so only the first share tap posts
            // msgUpload.
            if (shareInfo != null) {
                displaySharePanel(shareInfo);
            }
            else {
                messageHandler.sendEmptyMessage(Config.msgUpload);
            }
        }
        else if (v == saveButton) {
            // After a successful copy, saving again does nothing, because the path now points at
            // the gallery file.
            if (saved) {
                return;
            }
            Logger.debug("checkPermissions()......");
            // This bundle only describes the caller to PermissionHelper; it plays no part in the
            // save itself.
            Bundle bdl = new Bundle();
            bdl.putString("methodName", "getPermission");
            bdl.putString("className", "ShareActivity");
            bdl.putString("moduleName", "ShareActivity");
            // msgSaveAlbum is sent here only when the permission is already granted at the time of the
            // tap.
            if (PermissionHelper.hasGrantedPermissions(this, bdl, PERMISSIONS, true,
                    new SharePermissionCallback(this))) {
                messageHandler.sendEmptyMessage(Config.msgSaveAlbum);
            }
        }
    }

    @SneakyThrows
    public final synchronized void uploadRecognition() {
        if (FileUtil.isMissing(getPath(isVideo))) {
            JDToast.makeText(ShareActivity.this, R.string.file_no_exit, Toast.LENGTH_SHORT).show();
            return;
        }

        // The overlay appears before encoding. Every failure after this point goes to
        // uploadCallback rather than returning silently.
        showRecogAnimate(true);
        if (!isVideo) {
            Bitmap bitmap = BitmapFactory.decodeFile(getPath(false));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (bitmap != null) {
                // Re-encodes the whole photo as JPEG at quality 100, then recycles the bitmap
                // because only the bytes are needed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                bitmap.recycle();
                byte[] bytes = baos.toByteArray();
                // A photo upload passes null for video data and the JPEG as the image bytes.
                UploadManager.getInstance(this).upload(activityId, null, bytes, uploadCallback);
            }
            else {
                // A photo that cannot be decoded is reported through the same callback as an
                // upload failure, with a null result.
                DownloadManager.deliver(uploadCallback, null, new IllegalStateException("cannot decode " + getPath(false)));
            }
        }
        else {
            // The whole video is read into memory before the thumbnail is taken.
            byte[] videoData = FileUtil.readBytes(new File(getPath(true)));
            String path = getPath(true);
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            Bitmap thumbBmp;
            try {
                media.setDataSource(path);
                // Takes the sync frame nearest to time 0 as the thumbnail.
                thumbBmp = media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (RuntimeException e) {
                DownloadManager.deliver(uploadCallback, null, e);
                return;
            } finally {
                media.release();
            }
            if (thumbBmp == null) {
                DownloadManager.deliver(uploadCallback, null, new IllegalStateException("no frame in " + path));
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            thumbBmp.recycle();
            byte[] thumbData = baos.toByteArray();
            // A video upload sends the raw video bytes together with the JPEG thumbnail.
            UploadManager.getInstance(this).upload(activityId, videoData, thumbData, uploadCallback);
        }
    }

    public final synchronized void saveToAlbum() {
        // The timestamp becomes, for example, "ARIMG_" + timestamp + ".jpg". The directory string
        // is joined directly to that name.
        String fileName = IntentUtil.getTimestamp();
        String srcPath = getPath(isVideo);
        ReportUtil.report(this, ReportUtil.EVENT_SAVE, "", activityId);
        String target;
        if (isVideo) {
            fileName = "ARVID_" + fileName + ".mp4";
            target = FileUtil.getVideoDir() + fileName;
        }
        else {
            fileName = "ARIMG_" + fileName + ".jpg";
            target = FileUtil.getImageDir() + fileName;
        }
        try {
            // A result of 0 counts as success.
            int result = FileUtil.copyFile(srcPath, target);
            FileUtil.addToGallery(this, target);
            // runOnUiThread lets SaveResultTask update views even when this method runs on the
            // message thread.
            runOnUiThread(new SaveResultTask(this, result));
            // On success, later path reads return the gallery copy. After a failed copy or any
            // exception, saved stays false, so the user can try again.
            if (result == 0) {
                saved = true;
                setPath(isVideo, target);
            }
        } catch (Exception e) {
            Logger.error("ShareActivity::saveToAlbum()e=" + e.toString());
            runOnUiThread(new SaveFailedToast(this));
        }
    }

    public final void displaySharePanel(PhotoShareInfo shareInfo) {
       // Null info or a closing activity returns without caching, so the next share tap posts
       // another upload.
       if (shareInfo == null || isFinishing() || isDestroyed()) {
            Logger.error("displaySharePanel()param is null");
            return;
        }

        if (isFinishing()
            || isDestroyed()) {
            Logger.error("displaySharePanel()activity state is error.");
            return;
        }

        ShareInfo panelInfo = new ShareInfo(shareInfo.share_url,
                shareInfo.share_title, shareInfo.share_desc, shareInfo.share_image, "ArMatrix");
        ShareUtil.panel(this, panelInfo);
        // Cached only after the panel is opened; later share taps reuse it without uploading.
        this.shareInfo = shareInfo;
    }

    public final void showRecogAnimate(boolean show) {
        // Compares the current overlay state with the one requested; for example, show true while
        // it is already visible returns early. The actual toggle is posted to the UI thread.
        if ((recogAnimateBg.getVisibility() == View.VISIBLE) == show) {
            Logger.debug("showRecogAnimate() loading animater already " + show);
            return;
        }
        runOnUiThread(new LoadingToggleTask(this, show));
    }

    /**
     * Paths share the activity lock with uploadRecognition and saveToAlbum, which read them and
     * replace them after a save.
     */
    private synchronized void setPath(boolean isVideo, String path) {
        if (isVideo) {
            videoPath = path;
        }
        else {
            imagePath = path;
        }
    }

    private synchronized String getPath(boolean isVideo) {
        return isVideo ? videoPath : imagePath;
    }

    @Override
    protected void onPause() {
        Logger.debug("ShareActivity::onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.debug("ShareActivity::onResume()");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("ShareActivity::onDestroy()");
        // Quitting the looper drops any pending upload or save messages along with the thread.
        messageThread.quit();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        Logger.debug("ShareActivity::onRestart()");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Logger.debug("ShareActivity::onStart()");
        super.onStart();
        if (isVideo) {
            // Playback restarts from the current path each time the screen becomes visible, so
            // after a save it plays the gallery copy.
            videoView.setVideoPath(getPath(isVideo));
            videoView.start();
        }
        stopped = false;
    }

    @Override
    protected void onStop() {
        Logger.debug("ShareActivity::onStop()");
        // stopPlayback releases the player; onStart sets the path again before the next start.
        if (isVideo && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        stopped = true;
        super.onStop();
    }
}
