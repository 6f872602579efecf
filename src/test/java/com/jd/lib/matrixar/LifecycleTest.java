/*
 * Tests MatrixArActivity and its MainFragment through whole lifecycles under Robolectric. open
 * starts the backend and builds the activity from an intent made by in. It keeps the newest
 * controller in ctl and every controller in opened, so close can destroy whatever a test left
 * alive. Work runs both on the main looper and on background and GL threads, so wait first moves
 * the looper clock and then polls a condition, and onGl queues code on the AR view's GL thread and
 * waits until it has run. The tests cover extras and new intents, leaving the screen, stop and
 * start, hide and show, recording and shaking on pause, handover of the camera, and an unsupported
 * device model.
 */
package com.jd.lib.matrixar;

import static android.Manifest.permission.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.hiar.sdk.listener.ListenerManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.Serializable;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** MatrixArActivity's extras and new intents; MainFragment's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<MatrixArActivity> ctl;

    /**
     * A null id gives an intent with no extras, so the fragment gets no arguments at all. The
     * extras are Serializable so that tests can pass wrongly typed values such as "11", "x" or
     * "1".
     */
    private static Intent in(Serializable id, Serializable flow) {
        Intent i = new Intent(getApplication(), MatrixArActivity.class);
        return id == null ? i : i.putExtra("activity_id", id).putExtra("flow_type", flow);
    }

    private MainFragment open(Serializable id, Serializable flow) throws Exception {
        TestSupport.server();
        // ctl is overwritten on each call, so after a second open every controller step acts on
        // the newest activity.
        opened.add(ctl = Robolectric.buildActivity(MatrixArActivity.class, in(id, flow)).setup());
        return ctl.get().fragment;
    }

    @Before
    public void grant() {
        shadowOf(getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() {
        // Skips activities that the test already destroyed itself.
        for (var c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    private static int vis(MainFragment f, int id) {
        return f.getView().findViewById(id).getVisibility();
    }

    /** Runs the delayed messages due within ms, then waits for c. */
    private static void wait(long ms, BooleanSupplier c) {
        // Runs only the delayed messages due within ms. TestSupport.waitFor then polls c up to its
        // 10000 limit, and the assertion fails the test if c never holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        assertTrue(TestSupport.waitFor(c, 10000));
    }

    private static void onGl(ARSurfaceView ar, Runnable r) {
        // With a null result, isDone turns true only after the runnable has run on the GL thread,
        // so wait(0, ...) blocks until then without moving the looper clock.
        var t = new FutureTask<>(r, null);
        ar.queueEvent(t);
        wait(0, t::isDone);
    }

    /** The AR view, its renderer given a surface as the GL host would. */
    private static ARSurfaceView surface(MainFragment f) {
        var ar = (ARSurfaceView) f.getCameraView().getChildAt(0);
        // The renderer is read by reflection and given a 480x800 surface on the GL thread, so
        // drawing code can run without a real surface.
        GLSurfaceView.Renderer r = getField(ar, "renderer");
        onGl(ar, () -> { r.onSurfaceCreated(null, null); r.onSurfaceChanged(null, 480, 800); });
        return ar;
    }

    @Test
    public void extrasReachTheFragmentAndANewIdLoadsItsActivity() throws Exception {
        var f = open(13, 0L);
        assertEquals(13L, f.getArguments().getLong("activity_id"));
        RelativeLayout xv = f.getView().findViewById(R.id.ar_xview_layout);
        // The 600 ms of looper time covers the delayed fetch; the child of the XView layout
        // appears only for id 13.
        wait(600, () -> xv.getChildCount() > 0);   // 13 is an XView page
        var web = (WebView) xv.getChildAt(0);
        // The shadow WebView never finishes a page by itself, so the page-finished callback is
        // called by hand with the last URL loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ctl.pause().stop().restart().resume();
        ctl.newIntent(in(13, 0L));
        assertEquals(VISIBLE, xv.getVisibility());   // same id: the page stays
        // The id comes as the string "11" yet activity 11 loads below, so string extras that hold
        // digits are read as numbers.
        ctl.newIntent(in("11", 0L));   // in the foreground
        assertEquals(INVISIBLE, xv.getVisibility());
        // State 4 with activity 11 shows the new intent replaced the loaded activity while the
        // screen stayed in the foreground.
        wait(600, () -> f.getScanState() == 4 && f.activityInfo.activity_id == 11);
        // Back from the background (onStart before onNewIntent): 13 is fetched once.
        var s = TestSupport.server();
        // Counts the reported bodies of type 101 that carry id 13.
        LongSupplier fetched13 = () -> s.reports().stream().filter(r -> r.startsWith("{\"type\":101,") && r.contains("\"id\":13,")).count();
        long n = fetched13.getAsLong();
        // Restart runs before newIntent and resume after it, which is the order the platform uses
        // when it brings a stopped activity back with a new intent.
        ctl.pause().stop().restart();
        ctl.newIntent(in(13, 0L));
        ctl.resume();
        wait(600, () -> f.getScanState() == 5);
        // Real time, not looper time, because the fetch is reported from another thread; a
        // duplicate fetch would show up within this pause.
        Thread.sleep(500);   // a second fetch would be reported by now
        // Exactly one more fetch of 13, not two.
        wait(0, () -> fetched13.getAsLong() == n + 1);
    }

    @Test
    public void aLeftScreenNeitherShowsTheTipNorScansAgain() throws Exception {
        var f = open(11, 0L);
        // Once the marker is ready, a tip is due 5 s later; the screen is stopped before then.
        wait(600, () -> f.arMarkerController.ready);   // the tip is due 5 s later
        ctl.pause().stop();
        // Moving the clock 6000 ms past the stop must not leave the failure text as the latest
        // toast.
        wait(6000, () -> !f.getString(R.string.recognize_failed).equals(ShadowToast.getTextOfLatestToast()));
        ctl.destroy();
        // The backend does not know id 20, so the screen shows an error and schedules a restart.
        var g = open(20, 0L);   // unknown id: error, then a restart is due
        wait(600, () -> g.getString(R.string.recognize_failed).equals(ShadowToast.getTextOfLatestToast()));
        ctl.pause().stop().destroy();
        // 30 rounds of 100 ms give 3000 ms of looper time in which state 2 must hold, so no
        // restart runs on the destroyed fragment.
        for (int i = 0; i < 30; i++) wait(100, () -> g.getScanState() == 2);
        var h = open(20, 0L);   // the fetch is due in 500 ms
        ctl.pause().stop().destroy();
        // State 1 stays, so the fetch due after 500 ms never ran once the activity was destroyed.
        wait(600, () -> h.getScanState() == 1);
    }

    @Test
    public void flowTypeOneNoOrBadExtrasAndEarlyIntents() throws Exception {
        var f = open(12, "1");
        // A non-numeric flow_type yields an activity_id argument of -1, and this screen shows a
        // back button that finishes the activity.
        assertEquals(-1L, f.getArguments().getLong("activity_id"));
        assertEquals(VISIBLE, vis(f, R.id.back_button_id));
        f.getView().findViewById(R.id.back_button_id).performClick();
        assertTrue(ctl.get().isFinishing());

        f = open(null, null);
        assertNull(f.getArguments());
        // With no extras there are no arguments, and the scan animation is shown.
        assertEquals(VISIBLE, vis(f, R.id.scan_animation_img1));

        // With the camera refused, no fragment is attached, so the new intent sent below is
        // dropped and activityId stays at -1.
        shadowOf(getApplication()).denyPermissions(CAMERA);
        f = open("x", 0L);
        assertEquals(-1L, f.getArguments().getLong("activity_id"));
        ctl.newIntent(in(15, 0L));   // dropped: no fragment yet
        assertEquals(-1L, f.activityId);
    }

    @Test
    public void pausingTheScanStopsRecordingAndShaking() throws Exception {
        var f = open(null, null);
        surface(f);
        // 640*480*3/2 = 460800 bytes, the size of an all-zero 640x480 YUV 4:2:0 preview frame.
        var frame = new byte[640 * 480 * 3 / 2];
        f.onNewFrame(frame, 640, 480);   // calibrates
        f.onNewFrame(frame, 640, 480);   // starts the motion scan
        var sm = getApplication().getSystemService(SensorManager.class);
        // The motion scan registers a sensor listener, which the pause must remove again.
        wait(50, () -> !shadowOf(sm).getListeners().isEmpty());
        // Queues the same callback the record button would, and render-ready marks recording as
        // running.
        f.arMarkerController.queueRenderEvent(new RecordRenderCallback(f));   // as the record button
        wait(0, ARSurfaceView::isRenderReady);
        ctl.pause();
        wait(0, () -> !ARSurfaceView.isRenderReady());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void stopStartHideShowAndDestroy() throws Exception {
        var f = open(11, 0L);
        var ar = surface(f);
        wait(600, () -> f.closeMarker.getVisibility() == VISIBLE);   // model 11 plays
        f.getView().findViewById(R.id.record_photo_img).performClick();
        // Pressing the photo button and then the record button starts a recording.
        f.recordButton.performClick();
        wait(0, ARSurfaceView::isRenderReady);
        ctl.pause();
        // An empty GL task flushes the GL queue, so anything the pause queued has run before the
        // check.
        onGl(ar, () -> { });
        // With flow_type 0, a pause alone keeps the recording running; only the stop ends it,
        // resets the model and hides both buttons.
        assertTrue(ARSurfaceView.isRenderReady());   // AR flow: recording goes on
        ctl.stop();
        wait(0, () -> !ARSurfaceView.isRenderReady());
        assertFalse(ar.modelReady);
        assertEquals(INVISIBLE, vis(f, R.id.iv_goto_activity));
        assertEquals(INVISIBLE, vis(f, R.id.close_maker));
        ctl.restart();
        // The restart already puts the scan back to state 1 before resume.
        assertEquals(1, f.getScanState());
        ctl.resume();
        wait(600, () -> f.getScanState() == 4);

        // Hiding the fragment sets the AR view to GONE, and a full lifecycle cycle then leaves the
        // scan state at 4.
        ctl.get().getSupportFragmentManager().beginTransaction().hide(f).commitNow();
        assertEquals(GONE, ar.getVisibility());
        ctl.pause().stop().restart().resume();
        assertEquals(4, f.getScanState());   // no rescan while hidden
        var s = TestSupport.server();
        // n marks where the new reports start, so only those sent after the show are searched.
        long n = s.reports().size();
        ctl.get().getSupportFragmentManager().beginTransaction().show(f).commitNow();
        // Showing the fragment again restarts the scan, which reports type 100 with empty text and
        // id -1.
        assertEquals(1, f.getScanState());
        wait(0, () -> s.reports().stream().skip(n).anyMatch(b -> b.contains("100,\"text\":\"\",\"id\":-1")));
        wait(600, () -> f.arMarkerController.started);
        // The processing thread is read by reflection before destroy, so the test can check that
        // it ends.
        Thread t = getField(f.arMarkerController, "processThread");
        ctl.pause().stop().destroy();
        wait(0, () -> !t.isAlive());
        // After destroy the fragment must no longer be among the SDK's frame listeners.
        assertFalse(((List<?>) getField(ListenerManager.Instance(), "frameListeners")).contains(f));
    }

    @Test
    public void aSurfaceGoneAfterAnotherScreenTookTheCameraGetsNoMoreRecognitions() throws Exception {
        // The first screen still holds its surface when it is stopped; the second opens and takes
        // the camera before the first surface goes away.
        var first = surface(open(null, null));
        var firstCtl = ctl;
        first.surfaceCreated(first.getHolder());
        firstCtl.pause().stop();
        var second = surface(open(null, null));
        second.surfaceCreated(second.getHolder());
        first.surfaceDestroyed(first.getHolder());
        firstCtl.destroy();
        var listeners = ListenerManager.Instance().getProcessListeners();
        // The late surfaceDestroyed of the first view must remove only that view from the process
        // listeners, not the second.
        assertFalse(listeners.contains(first));
        assertTrue(listeners.contains(second));
    }

    @Test
    public void unsupportedModelGetsAMessageAndNoAr() throws Exception {
        // Sets Build.MODEL to a model the app turns away.
        ShadowBuild.setModel("TAH-AN00");
        var f = open(null, null);
        assertEquals("十分抱歉，本功能暂未能支持您的机型",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An alert carries the message, and the camera view gets no AR child.
        assertEquals(0, f.getCameraView().getChildCount());
        ctl.pause().stop();   // cleanly, with no AR
    }
}
