/*
 * Drives the entrance screen under Robolectric. Each test grants permissions and then calls tap,
 * which presses an entrance button and checks that the started intent targets MainFragmentActivity
 * with the button's id as activity_id. tap then builds that activity from the intent and records
 * its controller in opened, so close can tear it down after the test. One test checks that a run
 * with all permissions shows MainFragment with the AR surface. The other checks that a storage
 * refusal in the permission result finishes the screen.
 */
package com.jd.lib.matrixar;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RelativeLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

/** An entrance button opens the scan screen, if camera and storage are allowed. */
@RunWith(RobolectricTestRunner.class)
public class EntranceTest {
    private static final String[] PERMS = {CAMERA, WRITE_EXTERNAL_STORAGE};
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Starts the test backend first so the opened screens have a server to talk to. The number
     * passed is used twice: as the view id looked up on the entrance screen and as the activity_id
     * the intent must carry. A missing extra reads as 0 and fails the check for any non-zero id.
     */
    private MainFragmentActivity tap(int button) throws Exception {
        TestSupport.server();
        EntranceActivity entrance = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        entrance.findViewById(button).performClick();
        Intent next = shadowOf(entrance).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(button, next.getIntExtra("activity_id", 0));
        ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, next);
        // Keeping the controller lets close run pause, stop and destroy on this activity.
        opened.add(c.setup());
        return c.get();
    }

    private static Fragment shown(MainFragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_con_id);
    }

    @After
    public void close() {
        // Ends every activity a test opened, so none is left running into the next test.
        opened.forEach(c -> c.pause().stop().destroy());
    }

    @Test
    public void tappingAnActivityOpensTheScanScreen() throws Exception {
        shadowOf(getApplication()).grantPermissions(PERMS);
        // 13 must be the id of a clickable view in the entrance layout, because tap looks the
        // button up by that number.
        Fragment f = shown(tap(13));
        assertTrue(f instanceof MainFragment && f.isVisible());
        assertEquals(13L, f.getArguments().getLong("activity_id"));
        assertTrue(f.getView() instanceof RelativeLayout);   // fragment_main, not fragment_main_new
        assertTrue(((MainFragment) f).getCameraView().getChildAt(0) instanceof ARSurfaceView);
    }

    @Test
    public void refusingStorageClosesTheScreenOnThePermissionResult() throws Exception {
        shadowOf(getApplication()).grantPermissions(CAMERA);
        MainFragmentActivity a = tap(12);
        // With only CAMERA granted, no fragment is attached while the storage request is pending.
        assertNull(shown(a));
        // The results line up with PERMS: 0 (granted) for camera and -1 (denied) for storage.
        a.onRequestPermissionsResult(4096, PERMS, new int[] {0, -1});
        assertTrue(a.isFinishing());
    }
}
