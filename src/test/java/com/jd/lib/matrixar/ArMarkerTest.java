/*
 * Robolectric tests of the marker scan screen, run against a local backend server. Each test opens
 * MainFragmentActivity either directly, followed by an upload of the activity info for an id
 * (detect), or through an EntranceActivity button (entrance). It then calls the GL renderer and
 * surface callbacks by hand and feeds camera preview frames built from PGM images through the
 * shadow camera. Checks cover view visibility, model matrices, media playback, started intents and
 * the report bodies the server received. clean() resets the shared singletons before every test.
 */
package com.jd.lib.matrixar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.*;
import android.view.View;

import com.hiar.sdk.listener.ListenerManager;
import com.jd.lib.matrixar.camera.CameraManager;
import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.model.MarkerInfo;
import com.jd.lib.matrixar.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Marker activities, the AR flow and going to the activity. */
@RunWith(RobolectricTestRunner.class)
public class ArMarkerTest {
    /**
     * Set by start(); opened() consumes the intents it starts.
     */
    MainFragmentActivity act;
    MainFragment f;
    ARSurfaceView view;
    /**
     * Its reports() are matched as JSON strings by gotoReports().
     */
    backend.BackendServer srv;

    /**
     * Runs before each test, because the camera and listener singletons keep references to screens
     * from earlier tests.
     */
    @Before
    public void clean() throws Exception {
        srv = TestSupport.server();
        // These singletons outlive earlier tests' screens.
        CameraManager.instance().closeCamera();
        ((List<?>) getField(ListenerManager.Instance(), "frameListeners")).clear();
        // The frame listeners are cleared by reflection because no public accessor is used here;
        // the process listeners through their getter.
        ListenerManager.Instance().getProcessListeners().clear();
        // Granting both permissions up front lets the activity open the camera without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Opens the scan screen; calls the surface's and renderer's callbacks as the host would. */
    void start(Intent intent, long id) {
        // Deleting the marker folder makes every start download the activity's files afresh, which
        // the three-file count in the first test relies on.
        String dir = MarkerInfo.getPath(id);
        FileUtil.delete(dir);
        // ShadowMediaPlayer can only prepare sources it knows, so the sound and video get a 4000
        // ms duration with no preparation delay; later(4000) in the video test reaches their end.
        for (String s : new String[] {"m11_sound.wav", "m12_model.mp4"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + s), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // setup() drives the activity through create, start and resume.
        act = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        f = (MainFragment) act.fragment;
        // Robolectric runs no GL thread or surface callbacks, so they are invoked here in the
        // host's order: renderer created, surface created, then a 480×640 size.
        view = getField(f.arMarkerController, "arView");
        GLSurfaceView.Renderer r = getField(view, "renderer");
        r.onSurfaceCreated(null, null);
        view.surfaceCreated(view.getHolder());
        r.onSurfaceChanged(null, 480, 640);
    }

    /** Outside the AR flow; the answer for the id stands for a scan's. */
    void detect(long id) {
        // An empty intent keeps the screen outside the AR flow; uploading with a null image hands
        // the server's activity answer for id to the fragment's callback.
        start(new Intent(), id);
        DownloadManager.upload(act, null, id, f.activityInfoCallback);
    }

    /** The AR flow from the entrance's button. */
    void entrance(int id) {
        // The same number is used as the view id of the entrance button that is clicked and as the
        // activity id whose folder start() clears.
        EntranceActivity e = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        e.findViewById(id).performClick();
        start(shadowOf(e).getNextStartedActivity(), id);
    }

    void frame(String pgm) throws Exception {
        Camera c = getField(CameraManager.instance(), "camera");
        // A null name gives an all-zero 640×480 YUV 4:2:0 buffer, 640 × 480 × 3/2 = 460800 bytes,
        // which holds no marker.
        shadowOf(c).invokePreviewCallback(pgm == null ? new byte[640 * 480 * 3 / 2]
                : TestSupport.frame(TestSupport.pgm(pgm), 640, 480));
    }

    /** A frame without the marker: lost, its stop due in 3 s. */
    Handler lost() throws Exception {
        frame(null);
        Handler h = getField(view, "handler");
        // Losing the marker posts MSG_STOP on the view's handler; the handler is returned so the
        // caller can check when it fires.
        await(() -> h.hasMessages(Config.MSG_STOP));
        return h;
    }

    long gotoReports() {
        // Type 6 is ReportUtil.TYPE_GOTO_ACTIVITY; only clicks for activity 11 with the AR-flow
        // flag set are counted.
        return srv.reports().stream().filter(r -> r.matches(".*\"type\":6,.*\"id\":11,\"flag\":true.*")).count();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    static void later(long ms) {
        // Advances the paused main looper's clock, running every message due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier c) {
        // Polls for up to 10 s, since downloads and reports run on other threads that ignore the
        // looper clock.
        assertTrue(TestSupport.waitFor(c, 10000));
    }

    Intent opened() {
        // getNextStartedActivity removes the intent, so a repeat call returns null unless
        // something new was started.
        return shadowOf(act).getNextStartedActivity();
    }

    /** The host's web page opened the activity's URL. */
    void opens() {
        Intent i = opened();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Config.serverUrl + "files/page.html", i.getDataString());
    }

    @Test
    public void modelIsDownloadedRecognizedTrackedAndStopped() throws Exception {
        detect(11);
        await(() -> f.arMarkerController.ready);
        String dir = MarkerInfo.getPath(11), model = dir + "m11_model.obj";
        // The marker folder must hold three files after the download.
        assertEquals(3, new File(dir).list().length);
        // Three toasts are expected, the latest with the given text.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("您正在使用非WiFi网络，继续使用将消耗您的流量", ShadowToast.getTextOfLatestToast());

        var ar = view.arView;
        frame("m11.pgm");
        await(() -> shown(f.closeMarker));
        assertTrue(shown(f.activityCenterView) && shown(f.takeRecordLayout));
        assertEquals(model, getField(ar, "shownModel"));
        await(() -> ar.getMediaPlayer().isPlaying());

        // A second frame with the marker tracks it, updating the model matrix; in the column-major
        // layout, element 14 is the z translation and element 0 the x scale.
        frame("m11.pgm");
        Map<String, float[]> ms = getField(ar, "models");
        await(() -> ms.get(model)[14] == -64f);
        assertEquals(64f, ms.get(model)[0], 0f);

        var h = lost();
        // The model is hidden as soon as the marker is lost, but the stop only runs 3 s later: at
        // 2900 ms it is still pending, and the last 100 ms hides the UI and stops the sound.
        assertNull(getField(ar, "shownModel"));
        later(2900);
        assertTrue(h.hasMessages(Config.MSG_STOP) && shown(f.closeMarker));
        later(100);
        await(() -> !shown(f.closeMarker));
        assertFalse(shown(f.activityCenterView) || shown(f.takeRecordLayout) || ar.getMediaPlayer().isPlaying());
    }

    @Test
    public void videoWithRedirectOpensActivityUrlAtItsEndUnlessRecording() throws Exception {
        detect(12);
        await(() -> f.arMarkerController.ready);
        frame("m12.pgm");
        await(() -> shown(f.closeMarker) && view.video.isPlaying());
        // 4000 ms is the video duration registered in start(), so the video has ended and its URL
        // must have opened.
        later(4000);
        opens();

        lost();
        frame("m12.pgm");
        await(() -> view.video.isPlaying());
        // Recording starts here, so when the video ends 4000 ms later no URL may open; the second
        // click stops the recording.
        f.recordButton.performClick();
        await(() -> f.arMarkerController.isRendering());
        later(4000);
        assertFalse(view.video.isPlaying());
        assertNull(opened());
        f.recordButton.performClick();
        await(() -> !f.arMarkerController.isRendering());
    }

    @Test
    public void anActivityAnsweredAgainStopsTheVideoItReplaces() throws Exception {
        detect(12);
        await(() -> f.arMarkerController.ready);
        frame("m12.pgm");
        await(() -> view.video.isPlaying());
        var old = view.video;
        // The same activity answer arriving again must replace the playing video.
        DownloadManager.upload(act, null, 12, f.activityInfoCallback);
        byte[] m12 = TestSupport.frame(TestSupport.pgm("m12.pgm"), 640, 480);
        Camera c = getField(CameraManager.instance(), "camera");
        // A frame is fed on every poll because the replacement only starts on a frame that comes
        // after the answer.
        await(() -> {
            shadowOf(c).invokePreviewCallback(m12);
            return view.video != old && view.video.isPlaying();
        });
        assertFalse(old.isPlaying());
    }

    @Test
    public void failedDownloadDeletesTheFolderAndRetryDownloadsAgain() throws Exception {
        // A backend without activity 11's marker file (404); on WiFi.
        String data = java.nio.file.Files.createTempDirectory("ar") + "/", src = "stubs/backend/data/";
        // Only three files are copied, so the server answers 404 for the marker image.
        for (String s : new String[] {"backend.json", "m11_model.obj", "m11_sound.wav"}) FileUtil.copyFile(src + s, data + s);
        // The data folder property is set only around the constructor, which must read it there.
        System.setProperty("backend.data", data);
        // Port 0 takes any free port; getPort() reports the one chosen.
        backend.BackendServer server = new backend.BackendServer(0);
        System.clearProperty("backend.data");
        server.start();
        Config.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
        // Network type 1 is ConnectivityManager.TYPE_WIFI.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
        try {
            detect(11);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("下载失败，请重试", shadowOf(d).getMessage());
            // A failed download must leave no partial marker folder and show no toast.
            assertFalse(new File(MarkerInfo.getPath(11)).exists());
            assertNull(ShadowToast.getLatestToast());

            // Supplying the missing file before clicking retry lets the second download succeed.
            FileUtil.copyFile(src + "m11.pgm", data + "m11.pgm");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> f.arMarkerController.ready);
        } finally {
            server.stop();
            FileUtil.delete(data);
        }
    }

    @Test
    public void arFlowFetchesByIdAfter500msAndPlaysTheFirstMarker() {
        entrance(11);
        // Scan state 1 holds until the 500 ms delay passes; after that the fetch by id moves the
        // state to 2.
        assertEquals(1, f.getScanState());
        later(500);
        assertEquals(2, f.getScanState());
        Map<String, float[]> ms = getField(view.arView, "models");
        String p = MarkerInfo.getPath(11) + "m11_model.obj";
        // In the AR flow the first marker's model is placed at z −150 with scale 100.
        await(() -> shown(f.closeMarker) && view.arView.getMediaPlayer().isPlaying() && ms.containsKey(p) && ms.get(p)[14] == -150);
        assertEquals(100f, ms.get(p)[0], 0f);
    }

    @Test
    public void unknownIdShowsErrorAndRescansAndEndedActivityShowsDialog() {
        entrance(20);
        later(500);
        // An unknown id shows the recognize-failed toast.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(act.getString(R.string.recognize_failed), ShadowToast.getTextOfLatestToast());
        // Advancing 100 ms on each poll lets the rescan run until a second toast appears; no
        // dialog may appear.
        await(() -> {
            later(100);
            return ShadowToast.shownToastCount() > 1;
        });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        entrance(14);
        later(500);
        // Activity 14 has ended and gets a dialog instead.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("抱歉，活动已经结束，下次早点来呦！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void iconsOpenTheirUrlsOnlyWhileShownAndCloseRescans() {
        entrance(11);
        later(500);
        await(() -> shown(f.closeMarker));
        long n = gotoReports();
        // Each of the three icons must be visible, and clicking it opens the page URL.
        for (int id : new int[] {R.id.iv_goto_activity, R.id.iv_goto_activity_left, R.id.iv_goto_activity_right}) {
            View v = act.findViewById(id);
            assertTrue(shown(v));
            v.performClick();
            opens();
        }
        // The three reports are posted asynchronously, so the count is awaited.
        await(() -> gotoReports() == n + 3);
        // An empty link is refused with a toast and starts nothing.
        f.gotoActivity("");
        assertEquals("无效的活动链接", ShadowToast.getTextOfLatestToast());
        assertNull(opened());
        // Closing the marker returns to state 1 and hides the capture bar and the content; after
        // that, the activity center no longer opens anything.
        f.closeMarker.performClick();
        assertEquals(1, f.getScanState());
        assertFalse(shown(f.closeMarker) || shown(f.takeRecordLayout) || view.arView.getMediaPlayer().isPlaying());
        f.activityCenterView.performClick();
        assertNull(opened());
    }
}
