/*
 * Tests scanning outside the AR flow (flow_type 1) by feeding camera preview frames and
 * accelerometer events by hand. start puts a local HTTP spy between the app and the test backend:
 * Config.serverUrl points at the spy, which notes each recognize upload for activity -1 and then
 * forwards every request to the backend and relays the answer. The Choreographer is paused and the
 * main looper clock moves only through idleFor, so delays, timeouts and restarts fire exactly when
 * a test advances time; await moves the clock and polls at once. stop restores the URL and closes
 * the camera, the activity and the spy.
 */
package com.jd.lib.matrixar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.*;
import android.os.Looper;
import android.view.View;
import com.jd.lib.matrixar.camera.CameraManager;
import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.model.*;
import com.jd.lib.matrixar.util.DownloadManager;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/** Scanning outside the AR flow (flow_type 1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = TestSupport.ShadowJpegYuv.class)
public class ScanFlowTest {
    /**
     * Static so the static helper reported can reach the backend's reports.
     */
    static backend.BackendServer server;
    /**
     * Synchronized because the spy's handler adds entries on server threads while the test thread
     * reads the list.
     */
    List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    HttpServer spy;
    ActivityController<MatrixArActivity> ctl;
    MainFragment f;
    MotionScanner scan;
    android.hardware.Camera camera;
    ShadowSensorManager sensors;
    /**
     * An accelerometer made through the shadow and added to the sensor manager in start; accel
     * sends its events.
     */
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    byte[] m11, other;
    String url;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
        url = Config.serverUrl;
        // Notes picture uploads (size, state then), passes all on to the backend.
        spy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        spy.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The path without its leading slash, so it can be appended to the saved backend URL.
            String path = ex.getRequestURI().toString().substring(1);
            if (path.startsWith("recognize?activity_id=-1")) {
                var img = ImageIO.read(new ByteArrayInputStream(body));
                // The decoded picture's size and the fragment's scan state at the moment the
                // upload arrives, for example "256x256 state 2".
                uploads.add(img.getWidth() + "x" + img.getHeight() + " state " + f.getScanState());
            }
            URLConnection c = new URL(url + path).openConnection();
            // A body is written only when one came, since setDoOutput turns an HttpURLConnection
            // request into a POST.
            if (body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            byte[] a = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(200, a.length);
            ex.getResponseBody().write(a);
            ex.close();
        });
        spy.start();
        Config.serverUrl = "http://127.0.0.1:" + spy.getAddress().getPort() + "/";
        // Frames only when the test moves the clock: the scan animation does not move it.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        ctl = Robolectric.buildActivity(MatrixArActivity.class, new Intent().putExtra("flow_type", 1L)).setup();
        f = ctl.get().fragment;
        scan = f.motionScanner;
        sensors = shadowOf(ctl.get().getSystemService(SensorManager.class));
        sensors.addSensor(acc);
        // As ARSurfaceView.surfaceCreated would (no surface here).
        CameraManager.instance().open(ReflectionHelpers.getField(f.arMarkerController, "arView"));
        // The camera is read by reflection so feed can push preview frames through its shadow.
        camera = ReflectionHelpers.getField(CameraManager.instance(), "camera");
        m11 = TestSupport.frame(TestSupport.pgm("m11.pgm"), 640, 480);
        int[][] ramp = new int[64][64]; // unknown to the backend
        // Each row rises 30, 33, ... up to 30 + 3*63 = 219.
        for (int[] row : ramp) for (int x = 0; x < 64; x++) row[x] = 30 + 3 * x;
        other = TestSupport.frame(ramp, 640, 480);
        // Waits until the UI config has been fetched, which the tests read from f.uiConfig.
        assertTrue(await(() -> f.uiConfig != null));
    }

    @After
    public void stop() {
        // Restored first, so later tests talk to the backend directly and not to the stopped spy.
        Config.serverUrl = url;
        CameraManager.instance().closeCamera();
        ctl.pause().stop().destroy();
        spy.stop(0);
    }

    void feed(byte[]... frames) {
        for (byte[] b : frames) {
            // Each frame goes to the preview callback, then 20 ms of looper time lets the messages
            // it posted run.
            shadowOf(camera).invokePreviewCallback(b);
            idleFor(20);
        }
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits; the main looper clock runs 20 ms a turn. */
    boolean await(BooleanSupplier c) {
        // Every poll moves the looper clock 20 ms, so delayed messages keep firing while
        // background work finishes; the limit is 20000.
        return TestSupport.waitFor(() -> {
            idleFor(20);
            return c.getAsBoolean();
        }, 20000);
    }

    void accel(float x) {
        // z holds 9.8 as gravity; only x varies between events.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[]{x, 0, 9.8f}).build());
    }

    /** A shake, then the phone held still (4 equal events). */
    void hold() {
        // The jump from 0 to 3 is the shake, and the four readings of 3 are the phone held still.
        for (float x : new float[]{0, 3, 3, 3, 3}) accel(x);
    }

    /** Frames of one picture that start the scan, then the phone held still over it. */
    void scanStill(byte[] frame) {
        // The first frame calibrates and the second starts the scan; after the hold, three frames
        // give the comparison its first and third frame.
        feed(frame, frame);
        hold();
        feed(frame, frame, frame);
    }

    static int toasts() {
        return ShadowToast.shownToastCount();
    }

    boolean failedToast() {
        return f.getString(R.string.recognize_failed).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Tap report: advert 1, guide 2. */
    static boolean reported(int type, String url) {
        // Matches the exact reported JSON body, with the URL quoted as org.json writes strings.
        return server.reports().contains("{\"type\":" + type + ",\"text\":" + JSONObject.quote(url) + ",\"id\":0,\"flag\":false}");
    }

    @Test
    public void configShowsAdvertAndGuideTapsReportAndOpen() {
        View v = f.getView(), views[] = {v.findViewById(R.id.advert_view_id), v.findViewById(R.id.ar_guide_view_id)};
        String[] urls = {f.uiConfig.redirect_url, f.uiConfig.default_redirect_url};
        // 1500 comes from the config the backend served.
        assertEquals(1500L, f.resetDelay);
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, views[i].getVisibility());
            views[i].performClick();
            Intent opened = shadowOf(ctl.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(urls[i], opened.getDataString());
            // t is a final copy for the lambda: the advert reports type 1 with redirect_url, and
            // the guide reports type 2 with default_redirect_url.
            int t = i + 1;
            assertTrue(await(() -> reported(t, urls[t - 1])));
        }
        // No images: both hidden; no scanning_delay: delay kept.
        new GlobalConfigCallback(f).onEnd(new GlobalUIConfig());
        assertEquals(View.INVISIBLE, views[0].getVisibility());
        assertEquals(View.GONE, views[1].getVisibility());
        assertEquals(1500L, f.resetDelay);
    }

    @Test
    public void stillMarkerFrameIsUploadedAndLoaded() {
        feed(m11, m11); // the first frame calibrates, the next starts the scan (message 6)
        assertTrue(scan.scanActive && scan.handler.hasMessages(7));
        hold();
        feed(m11, m11, m11);
        // One upload of 256x256 sent in state 2, then activity 11 loaded with its marker ready.
        assertTrue(await(() -> f.getScanState() == 4 && f.arMarkerController.ready));
        assertEquals("[256x256 state 2]", uploads.toString());
        assertEquals(11, f.activityInfo.activity_id);
    }

    @Test
    public void stillPageActivityPictureOpensItsXView() throws Exception {
        scanStill(TestSupport.frame(TestSupport.pgm("m13.pgm"), 640, 480));
        assertTrue(await(() -> f.getScanState() == 5));
        android.view.ViewGroup layout = f.getView().findViewById(R.id.ar_xview_layout);
        assertTrue(await(() -> layout.getChildCount() > 0));
        // The XView for activity 13 loads a page whose URL ends in /files/xview13.html.
        assertTrue(shadowOf((android.webkit.WebView) layout.getChildAt(0)).getLastLoadedUrl().endsWith("/files/xview13.html"));
    }

    @Test
    public void unknownPictureShowsErrorAndRestarts() {
        scanStill(other);
        assertTrue(await(() -> failedToast() && f.getScanState() == 1));
        assertEquals("[256x256 state 2]", uploads.toString());
        // The restart comes resetDelay after the scan started.
        f.reStartScan();
        f.setScanState(2);
        f.showError();
        idleFor(1000);
        assertEquals(2, f.getScanState());
        idleFor(600);
        assertEquals(1, f.getScanState());
    }

    @Test
    public void endedOrFailedShowsErrorButNotWhilePaused() {
        int shown = toasts();
        // First pass: the real backend answers the null upload and it ends; second: nothing
        // listens on port 1, so it fails. Each pass must bring the state back to 1 with one toast.
        for (String u : new String[]{Config.serverUrl, "http://127.0.0.1:1/"}) { // ended; no server
            Config.serverUrl = u;
            f.setScanState(2);
            DownloadManager.upload(ctl.get(), null, 14, f.activityInfoCallback);
            assertTrue(await(() -> f.getScanState() == 1));
        }
        assertEquals(shown + 2, toasts());
        assertTrue(failedToast());
        // While paused, an empty result must neither toast nor reset the state, even after 3000
        // ms.
        ctl.pause();
        f.setScanState(2);
        f.activityInfoCallback.onEnd(new ActivityInfo()); // not detected
        idleFor(3000);
        assertEquals(2, f.getScanState());
        assertEquals(shown + 2, toasts());
        // Resumed so stop can run its pause on a resumed activity.
        ctl.resume();
    }

    @Test
    public void darkOrMovingFramesSendNothing() {
        byte[] dark = new byte[640 * 480 * 3 / 2];
        // Two frames calibrate and start the scan; an all-zero frame counts as dark.
        feed(dark, dark);
        // Still phone: frames 1 and 3 are compared; dark (message 3) or differing (2) ones
        // end it and clear the still flag.
        for (byte[][] frames : new byte[][][]{{dark, dark, dark}, {m11, m11, other}}) {
            hold();
            assertTrue(scan.still);
            feed(frames);
            assertTrue(await(() -> !scan.still && !scan.comparing));
        }
        // 0 after 3 is movement, which clears the still flag, so the frames are not compared and
        // nothing is uploaded.
        accel(0); // moving: nothing is compared
        feed(m11, m11, m11);
        assertFalse(scan.comparing);
        assertEquals(1, f.getScanState());
        assertTrue(uploads.isEmpty());
    }

    @Test
    public void aPhoneKeptStillScansAgainAfterASpoiltComparison() {
        byte[] dark = new byte[640 * 480 * 3 / 2];
        feed(m11, m11);
        hold();
        feed(dark, dark, dark);
        assertTrue(await(() -> !scan.still && !scan.comparing));
        // A reading equal to the last one counts as still again without a new shake, so the next
        // frames are compared and uploaded.
        accel(3); // still as before, no new shake
        feed(m11, m11, m11);
        assertTrue(await(() -> f.getScanState() == 4));
        assertEquals("[256x256 state 2]", uploads.toString());
    }

    @Test
    public void withoutResultTheTimeoutToastRepeats() {
        feed(m11, m11);
        int shown = toasts();
        // No toast until 500 ms before scanTimeout; within the next 1000 ms one appears, and one
        // more comes after each further scanTimeout.
        idleFor(Config.scanTimeout - 500);
        assertEquals(shown, toasts());
        idleFor(1000);
        assertEquals(shown + 1, toasts());
        assertTrue(failedToast());
        idleFor(Config.scanTimeout);
        assertEquals(shown + 2, toasts());
    }
}
