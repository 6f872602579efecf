/*
 * Robolectric tests of photo and video capture in the AR flow for activity 11, passed in the start
 * intent. Renderer calls run on the GLSurfaceView's own thread through queueEvent and a latch.
 * glReadPixels is shadowed to return a frame of known content. The video encoder is a shadow that
 * copies its input to its output, so saved pixels can be checked exactly. Tests check the saved
 * files, the share intent, the reports the backend received, the scan state and toasts.
 */
package com.jd.lib.matrixar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.render.RenderEvent;
import com.jd.lib.matrixar.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Capture in state 4 (AR flow, activity 11); the renderer is driven on its GL thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = CaptureTest.ShadowGl.class)
public class CaptureTest {
    /** The drawn frame: upper half white, lower half black (GL rows bottom-up). */
    @Implements(GLES20.class)
    public static class ShadowGl {
        @Implementation
        protected static void glReadPixels(int x, int y, int w, int h, int f, int t, Buffer buf) {
            // Fills w × h RGBA bytes; byte i belongs to row i / 4 / w, and rows at or above h/2
            // get 255. With w = 320 and h = 480, byte 320 × 4 × 240 = 307200 is the first white
            // one; since GL counts rows from the bottom, white is the image's upper half.
            for (int i = 0; i < w * h * 4; i++) {
                ((ByteBuffer) buf).put(i, (byte) (i / 4 / w >= h / 2 ? 255 : 0));
            }
        }
    }

    private backend.BackendServer srv;
    private int seen;
    private MainFragment f;
    private GLSurfaceView gl;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void setUp() throws Exception {
        srv = TestSupport.server();
        // The server is shared between tests, so reports() skips the ones that came before this
        // setUp.
        seen = srv.reports().size();
        // Input and output buffers of 100000 bytes; the copying lambda makes the output stream
        // equal the raw frames, which the video length check depends on.
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> out.put(in)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent().putExtra("activity_id", 11L)).setup().get();
        f = (MainFragment) a.fragment;
        gl = ReflectionHelpers.getField(f.arMarkerController, "arView");
        renderer = ReflectionHelpers.getField(gl, "renderer");
        // The surface size 320×480 sets the captured frame size.
        onGl(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 320, 480);
        });
    }

    @After
    public void tearDown() {
        // RenderEvent holds static recorder state that isReady() reads, so it is reset after each
        // test.
        RenderEvent.destroy();
    }

    /** Runs r on the GL thread after the events queued before it. */
    private void onGl(Runnable r) {
        // GL events run in order, so once r has counted down the latch, every event queued before
        // it has also run; the wait gives up after 10 s.
        CountDownLatch done = new CountDownLatch(1);
        gl.queueEvent(() -> {
            r.run();
            done.countDown();
        });
        assertTrue(TestSupport.waitFor(() -> done.getCount() == 0, 10000));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Activity info arrives, the content plays: state 4 with the capture bar. */
    private void showMarker() {
        // 600 ms passes the 500 ms delay before the AR flow fetches the activity by id.
        idle(600);
        assertTrue(TestSupport.waitFor(() -> f.takeRecordLayout.getVisibility() == View.VISIBLE, 10000));
        assertEquals(4, f.getScanState());
    }

    /** Reports for activity 11 since setUp of this type whose text starts so. */
    private long reports(int type, String text) {
        // The text matches as a prefix: "" matches any text, and "10000\"" includes the closing
        // quote so that it matches exactly 10000.
        return srv.reports().stream().skip(seen).filter(r -> r.contains(
                "\"type\":" + type + ",\"text\":\"" + text) && r.contains("\"id\":11,")).count();
    }

    private void waitReport(int type, String text) {
        assertTrue(TestSupport.waitFor(() -> reports(type, text) > 0, 10000));
    }

    private View view(int id) {
        return f.getView().findViewById(id);
    }

    private void startRecord() {
        // Waits for the type 4 start report, then for the recorder to be ready and the record
        // button's running flag to be set.
        view(R.id.take_record).performClick();
        waitReport(4, "");
        assertTrue(TestSupport.waitFor(() -> RenderEvent.isReady()
                && ReflectionHelpers.<Boolean>getField(f.recordButton, "running"), 10000));
    }

    private String share(boolean video) {
        // The isVideo default is the opposite of the expected value, so a missing extra fails the
        // check; the path is the save path plus the extension.
        assertTrue(TestSupport.waitFor(() -> shadowOf(f.activity).peekNextStartedActivity() != null, 10000));
        Intent i = shadowOf(f.activity).getNextStartedActivity();
        String path = FileUtil.getSavePath(f.activity) + (video ? ".mp4" : ".jpg");
        assertEquals(ShareActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(video, i.getBooleanExtra("isVideo", !video));
        assertEquals(path, i.getStringExtra("sourcePath"));
        assertEquals(11, i.getIntExtra("activityId", 0));
        return path;
    }

    @Test
    public void takePhotoSavesTheNextFrameUprightAndOpensShare() throws Exception {
        showMarker();
        view(R.id.take_photo).performClick();
        waitReport(3, "");
        // The photo is read from the next frame drawn on the GL thread.
        onGl(() -> renderer.onDrawFrame(null));
        byte[] jpg = Files.readAllBytes(new File(share(false)).toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        Rect r = new Rect();
        f.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The photo must match the window's visible frame in size.
        assertEquals(r.width(), photo.getWidth());
        assertEquals(r.height(), photo.getHeight());
        // White near the top and black near the bottom show the bottom-up GL rows were flipped
        // upright.
        assertTrue(Color.red(photo.getPixel(5, 5)) > 200);
        assertTrue(Color.red(photo.getPixel(5, photo.getHeight() - 5)) < 50);
    }

    @Test
    public void recordingStopsAfterTenSecondsAndTheVideoOpensShare() throws Exception {
        showMarker();
        // The icon switches to record mode before recording starts.
        view(R.id.record_photo_img).performClick();
        startRecord();
        assertEquals(View.INVISIBLE, f.closeMarker.getVisibility());
        for (int i = 0; i < 3; i++) {
            onGl(() -> renderer.onDrawFrame(null));
        }
        // The GL thread is held: the recording has ended but its file is not written yet.
        CountDownLatch hold = new CountDownLatch(1);
        // While this event blocks the GL thread, the recording can end but its file cannot be
        // written.
        gl.queueEvent(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        // 100 ms before RECORD_DURATION the recorder is still running, and the recognize-failed
        // tip is not shown.
        idle(Config.RECORD_DURATION - 100);
        assertTrue(RenderEvent.isReady());
        assertNotEquals(f.getString(R.string.recognize_failed), ShadowToast.getTextOfLatestToast()); // no tip while recording
        idle(100);
        // The last 100 ms ends the recording (state 6); nothing opens until the GL thread is
        // released.
        assertEquals(6, f.getScanState());
        assertNull(shadowOf(f.activity).peekNextStartedActivity());
        hold.countDown();
        // The length check below expects the file to be exactly the frames: 3 × 160 × 240 × 3/2 =
        // 172800 bytes.
        byte[] video = Files.readAllBytes(new File(share(true)).toPath());
        // The stop report's text is the recorded length in ms.
        waitReport(5, "10000\"");
        // 3 frames of 160x240 NV12, read upright: white above, black below.
        assertEquals(3 * 160 * 240 * 3 / 2, video.length);
        // The first luma byte is 235, video-range white, so the top row comes from the white half.
        assertEquals(235, video[0] & 0xff);
        // Offset 239 × 160 = 38240 starts the last of 240 luma rows, which must be black (16).
        assertEquals(16, video[239 * 160] & 0xff);
    }

    @Test
    public void recordTapIsRefusedOutsideState4AndAnEarlyTapStopsIt() throws Exception {
        assertEquals(1, f.getScanState());
        view(R.id.record_photo_img).performClick();
        // Outside state 4 the tap is refused; the empty GL event flushes anything queued, after
        // which the recorder must not be ready.
        view(R.id.take_record).performClick();
        onGl(() -> { });
        assertFalse(RenderEvent.isReady());

        showMarker();
        startRecord();
        idle(500);
        // Stopping 500 ms in is too short: a toast is shown, the recording is dropped with no
        // share, and the state stays 4.
        view(R.id.take_record).performClick();
        assertEquals(f.getString(R.string.record_time_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.waitFor(() -> !f.recording, 10000));
        assertFalse(RenderEvent.isReady());
        assertNull(shadowOf(f.activity).peekNextStartedActivity());
        assertEquals(4, f.getScanState());

        // A 3000 ms recording is kept; both starts were reported, but only this stop was.
        startRecord();
        onGl(() -> renderer.onDrawFrame(null));
        idle(3000);
        view(R.id.take_record).performClick();
        share(true);
        waitReport(5, "3000\"");
        assertEquals(2, reports(4, ""));
        assertEquals(1, reports(5, ""));
    }

    @Test
    public void modeSwitchTogglesButtonsTextsAndIconButNotWhileRecording() throws Exception {
        showMarker();
        View photo = view(R.id.take_photo);
        View record = view(R.id.take_record);
        TextView text = (TextView) view(R.id.take_text_center);
        ImageView icon = (ImageView) view(R.id.record_photo_img);
        icon.performClick();
        assertEquals(View.INVISIBLE, photo.getVisibility());
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(f.getString(R.string.record), text.getText().toString());
        assertEquals(R.drawable.btn_icon_record, shadowOf(icon.getDrawable()).getCreatedFromResId());

        startRecord();
        // While recording, mode switching is ignored.
        icon.performClick();
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(f.getString(R.string.record), text.getText().toString());
        record.performClick();
        assertTrue(TestSupport.waitFor(() -> !f.recording, 10000));

        // After recording stops, the icon switches back to photo mode.
        icon.performClick();
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(View.INVISIBLE, record.getVisibility());
        assertEquals(f.getString(R.string.capture), text.getText().toString());
        assertEquals(R.drawable.btn_icon_photo, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The side text names the other mode and switches to it.
        view(R.id.take_text_left).performClick();
        assertEquals(View.VISIBLE, record.getVisibility());
        view(R.id.take_text_right).performClick();
        assertEquals(View.VISIBLE, photo.getVisibility());
    }
}
