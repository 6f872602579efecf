/*
 * Launches the app's entrance activity in Robolectric against the local backend and checks what
 * the first screen shows. It also checks that a demo login is in place. TestSupport.server() runs
 * first, so Config.serverUrl points at the local port before the activity is built. The test
 * collects visible button labels from the decor view and saves a screenshot. It then checks the
 * labels, and reads static fields by reflection to check that the same cookie string sits in
 * SafetyManager, HttpGroup and HttpGroupAdapter, with the login flags set.
 */
package com.jd.lib.matrixar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weltetia.common.login.LoginUserBase;
import com.weltetia.common.login.SafetyManager;
import com.weltetia.common.utils.CommonUtil;
import com.weltetia.jdsdk.network.toolbox.HttpGroup;
import com.weltetia.jdsdk.network.toolbox.HttpGroupAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: the backend stand-in, then the manifest's launcher. Prints the texts on the
 * screen and writes a PNG of the window (target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void launcherShowsTheActivityButtonsWithTheDemoLoginSeeded() throws Exception {
        TestSupport.server();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MatrixArApplication);
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the decor view is laid out and has a real size.
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();

        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen texts: " + texts);
        // createBitmap throws on a zero width or height, so this relies on the layout done by
        // setup(). NATIVE graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If the target folder does not
        // exist, FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // Labels come in depth-first child order, so index 0 is the first button in the layout and
        // 14 is the last of the 15.
        assertEquals(15, texts.size());
        assertEquals("活动11", texts.get(0));
        assertEquals("活动25", texts.get(14));
        String cookie = SafetyManager.getCookies();
        assertTrue(cookie.startsWith("pin=demo_user"));
        assertEquals(cookie, ReflectionHelpers.getStaticField(HttpGroup.class, "cookies"));
        assertEquals(cookie, ReflectionHelpers.getStaticField(HttpGroupAdapter.class, "cookies"));
        assertEquals(1, (int) ReflectionHelpers.getStaticField(LoginUserBase.class, "userState"));
        assertTrue(CommonUtil.getJdSharedPreferences().getBoolean("login", false));
    }

    /**
     * Records each Button whose own visibility is VISIBLE and otherwise recurses into groups. It
     * checks no ancestor, so a visible button inside a hidden group still counts.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
