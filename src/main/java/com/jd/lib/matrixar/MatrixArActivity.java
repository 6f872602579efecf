/*
 * Hosts a MainFragment whose arguments are built from the launching intent's activity_id and
 * flow_type extras. The fragment is added only when camera and write-storage permissions are held,
 * with the same request-then-recheck path as the other host activity. Later intents are repackaged
 * the same way and passed to the fragment's onNewIntent if it is already attached. The other
 * lifecycle and window callbacks only log.
 */
package com.jd.lib.matrixar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.jd.lib.matrixar.util.IntentUtil;
import com.jd.lib.matrixar.util.Logger;
import com.weltetia.common.BaseActivity;

public class MatrixArActivity extends BaseActivity {
    /**
     * Created in onCreate before any intent is handled. onNewIntent and onRestart read it
     * afterwards.
     */
    MainFragment fragment = null;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        fragment = new MainFragment();

        Logger.debug("MatrixArActivity::onCreate(201901242126)");
        // parcelArgument returns null when the intent has no extras, and the fragment then gets
        // null arguments.
        Bundle newArgs = parcelArgument(getIntent());
        fragment.setArguments(newArgs);
        if (checkPermissions(true)) {
            // permissions ok, show the fragment
            showFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug("MatrixArActivity::onNewIntent()");
        super.onNewIntent(intent);
        // While the fragment is not yet added, for example while the permission dialog is still
        // open, a new intent is logged and dropped.
        if (!fragment.isAdded()) {
            Logger.error("MatrixArActivity::onNewIntent() fragment not added");
            return;
        }

        if (fragment != null) {
            Bundle newArgs = parcelArgument(intent);
            fragment.onNewIntent(newArgs);
        }
    }

    /**
     * Builds a new two-entry bundle, or returns null when there is no intent or no extras.
     * Example: activity_id 25 with flow_type 1 gives activity_id -1 and flow_type 1; the same id
     * with flow_type 0 keeps 25.
     */
    private static Bundle parcelArgument(Intent intent) {
        Bundle result = null;
        if (intent != null && intent.getExtras() != null) {
            long mActivityId = IntentUtil.getLong(intent.getExtras(), "activity_id");
            long mFlowType = IntentUtil.getLong(intent.getExtras(), "flow_type");
            Logger.debug("MatrixArActivity::parcelArgument()"+ "mActivityId="+mActivityId+";flowType="+mFlowType);
            if (mFlowType == 1L) {
                // flow type 1 carries no activity id
                mActivityId = -1;
            }
            result = new Bundle();
            result.putLong("activity_id", mActivityId);
            result.putLong("flow_type", mFlowType);
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug("MatrixArActivity::onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    private void showFragment() {
        // commitAllowingStateLoss avoids an IllegalStateException when this runs from the
        // permission callback after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_con_id, fragment).commitAllowingStateLoss();
    }

    private boolean checkPermissions(boolean request) {
        Logger.debug("checkPermissions()...");
        // As in the other host, only camera and write storage are required, while all four are
        // requested.
        if (ActivityCompat.checkSelfPermission(this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            if (request) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 4096);
            }
            else {
                // A refusal after the dialog finishes the activity, so the screen never stays up
                // without its fragment.
                finish();
            }
            // Both branches report false. The caller adds the fragment only on the true path or
            // after a later successful recheck.
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result arrays are ignored; the live permission state is checked again without
        // requesting again.
        if (checkPermissions(false)) {
            showFragment(); // permissions ok, show the fragment
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("MatrixArActivity::onStop()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("MatrixArActivity::onRestart()");
        if (fragment != null) {
            // Static call; the null check only skips it before onCreate has built the fragment.
            MainFragment.onActivityRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("MatrixArActivity::onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("MatrixArActivity::onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("MatrixArActivity::onDestroy()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("MatrixArActivity::onStart()");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.debug("MatrixArActivity::onAttachFragment()");
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.debug("MatrixArActivity::onDetachedFromWindow()");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.debug("MatrixArActivity::onAttachedToWindow()");
    }
}
