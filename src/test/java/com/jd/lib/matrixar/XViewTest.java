/*
 * Drives MainFragmentActivity in Robolectric to check that activity 13's web page is shown over
 * the camera view and that the page's getPicture requests are answered from camera frames.
 * launch() either opens activity 13 directly or passes -1 and leaves detect13() to push id 13
 * through the scan upload callback. pageSends calls the page's "nativeARMatrix" bridge, and
 * frame() dispatches a synthetic NV21 frame through ListenerManager. callback() then reads the
 * reply from the last javascript: URL the WebView loaded. ShadowJpegYuv's latch lets a test hold
 * one JPEG encode in progress.
 */
package com.jd.lib.matrixar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;

import com.hiar.sdk.listener.ListenerManager;
import com.jd.lib.matrixar.TestSupport.ShadowJpegYuv;
import com.jd.lib.matrixar.util.DownloadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.*;

/** Activity 13 shows its page over the camera and answers its getPicture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowJpegYuv.class)
public class XViewTest {
    private MainFragmentActivity activity;
    private MainFragment fragment;
    private ViewGroup layout;

    private void launch(long activityId) throws Exception {
        TestSupport.server();
        // ShadowJpegYuv keeps static fields, so each launch resets them. A latch of count 0 makes
        // its await return at once.
        ShadowJpegYuv.calls = 0;
        ShadowJpegYuv.gate = new CountDownLatch(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The id goes in as the "activity_id" extra. Tests pass 13 for the direct flow or -1 for
        // the scan flow.
        activity = Robolectric.buildActivity(MainFragmentActivity.class,
                new Intent().putExtra("activity_id", activityId)).setup().get();
        fragment = (MainFragment) activity.fragment;
        layout = activity.findViewById(R.id.ar_xview_layout);
    }

    @After
    public void unregister() {
        // Removes the fragment as a frame listener, so frames dispatched by later tests do not
        // reach it.
        ListenerManager.Instance().removeNewFrameListener(fragment);
    }

    /** Scan flow: activity 13's answer goes to ActivityInfoCallback. */
    private void detect13() {
        DownloadManager.upload(activity, null, 13, fragment.activityInfoCallback);
        // Scan state 5 together with the xview13 page URL marks the answer as handled. waitFor
        // keeps idling the main looper for up to 10 s.
        assertTrue(TestSupport.waitFor(() -> fragment.getScanState() == 5 && url().endsWith("/xview13.html"), 10000));
    }

    private String url() {
        // Gives "" before the WebView is added, so it can be polled early. The javascript: URLs
        // used for callbacks show up here too.
        return layout.getChildCount() == 0 ? "" : shadowOf(web()).getLastLoadedUrl();
    }

    private WebView web() {
        return (WebView) layout.getChildAt(0);
    }

    private void pageFinished() {
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself.
        web().getWebViewClient().onPageFinished(web(), url());
    }

    private void pageSends(String cb, int quality, int enable) {
        // Builds {"action":"getPicture","isPicEnable":enable,"cb_params":cb,"quality":quality}. cb
        // is inserted unescaped, so it must contain no quotes. The idle after it runs whatever the
        // bridge posted to the main thread.
        callInstanceMethod(shadowOf(web()).getJavascriptInterface("nativeARMatrix"), "postMessage", from(String.class,
                "{\"action\":\"getPicture\",\"isPicEnable\":" + enable + ",\"cb_params\":\"" + cb + "\",\"quality\":" + quality + "}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frame() throws Exception {
        // The m11 picture fills the centred 480x480 square of a 640x480 frame.
        ListenerManager.Instance().dispatchNewFrame(TestSupport.frame(TestSupport.pgm("m11.pgm"), 640, 480), 640, 480);
    }

    /** What window.nativeARMatrixCallback got, once the last script contains part. */
    private JSONObject callback(String part) throws Exception {
        assertTrue(TestSupport.waitFor(() -> url().contains(part), 10000));
        String js = url();
        assertTrue(js.startsWith("javascript:window.nativeARMatrixCallback"));
        // For "javascript:window.nativeARMatrixCallback({...})", the text runs from just after "("
        // to before the final ")", giving "{...}".
        return new JSONObject(js.substring(js.indexOf("({") + 1, js.length() - 1));
    }

    private int childFromTop(int i) {
        ViewGroup root = (ViewGroup) layout.getParent();
        // i = 0 is the parent's last child, which is drawn on top; i = 1 is the one beneath it.
        return root.getChildAt(root.getChildCount() - 1 - i).getId();
    }

    @Test
    public void arFlowShowsPageWithBackButtonAbove() throws Exception {
        launch(13);
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(TestSupport.waitFor(() -> url().endsWith("/xview13.html"), 10000));
        View progress = activity.findViewById(R.id.progressbar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, layout.getVisibility());
        // In the direct flow only the WebView is present. The scan flow adds a close button at
        // index 1.
        assertEquals(1, layout.getChildCount()); // no close button
        pageFinished();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(R.id.back_button_id, childFromTop(0));
        assertEquals(R.id.ar_xview_layout, childFromTop(1));
        // The AR controller is stopped, yet camera frames still answer the page.
        shadowOf(Looper.getMainLooper()).idle();
        pageSends("ar", 90, 1);
        frame();
        assertEquals("ar", callback("ar").getString("cb_params"));
    }

    @Test
    public void pictureRequestGetsNextFrameAsJpeg() throws Exception {
        launch(-1);
        detect13();
        pageFinished();
        assertEquals(R.id.ar_xview_layout, childFromTop(0));
        pageSends("p1", 90, 1);
        frame();
        byte[] jpeg = Base64.decode(callback("\"cb_params\":\"p1\"").getString("image"), Base64.DEFAULT);
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals(90, ShadowJpegYuv.quality);
    }

    @Test
    public void oneRequestAtATimeOnlyWhileShown() throws Exception {
        launch(-1);
        detect13();
        pageSends("p0", 50, 1);
        frame();
        // The page is not finished yet, so the request stays pending through a frame.
        assertEquals(1, fragment.photoState); // page not shown yet
        pageFinished();
        // With count 1 the shadow's encode blocks until countDown(), keeping a send in progress.
        ShadowJpegYuv.gate = new CountDownLatch(1);
        pageSends("p1", 101, 1); // while pending
        frame();
        pageSends("p2", 100, 1); // while sending
        assertEquals(2, fragment.photoState);
        frame();
        ShadowJpegYuv.gate.countDown();
        callback("javascript:");
        // While the encode was held, further requests (including quality 101) and frames started
        // no second encode, and the single encode ran at quality 80.
        assertEquals(80, ShadowJpegYuv.quality);
        assertEquals(1, ShadowJpegYuv.calls);
        pageSends("p3", 100, 1);
        frame();
        callback("\"cb_params\":\"p3\"");
        assertEquals(100, ShadowJpegYuv.quality);
        // With isPicEnable 0, the frame leaves photoState at 0.
        pageSends("p4", 100, 0);
        frame();
        assertEquals(0, fragment.photoState);
    }

    @Test
    public void closeOrLoadErrorRescans() throws Exception {
        launch(-1);
        detect13();
        pageFinished();
        layout.getChildAt(1).performClick(); // the close button
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertEquals(1, fragment.getScanState());
        detect13();
        // A sub-resource error (isForMainFrame false) keeps the page at scan state 5. Only a
        // main-frame error hides it and goes back to scanning.
        loadError(false);
        assertEquals(5, fragment.getScanState());
        loadError(true);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertEquals(1, fragment.getScanState());
    }

    private void loadError(boolean mainFrame) {
        Object request = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> mainFrame);
        web().getWebViewClient().onReceivedError(web(), (WebResourceRequest) request, new WebResourceError() {
            public int getErrorCode() {
                // -2 is WebViewClient.ERROR_HOST_LOOKUP.
                return -2;
            }

            public CharSequence getDescription() {
                return "no host";
            }
        });
    }
}
