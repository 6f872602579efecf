/*
 * Hosts a MainFragment in the fragment_con_id container and gives it the intent's activity_id as a
 * long argument. The fragment is added only once camera and write-storage permissions are held. If
 * either is missing, all four permissions are requested, and the result callback either adds the
 * fragment or finishes the activity. The lifecycle overrides only log, except onRestart, which
 * also calls the wrapper's static restart hook.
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

public class MainFragmentActivity extends BaseActivity {
    private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /**
     * Created in onCreate. It is typed as the wrapper base but holds a MainFragment.
     */
    BaseFragmentWrapper fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("MainFragmentActivity::onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        long mActivityId = IntentUtil.getLong(b, "activity_id");

        fragment = new MainFragment();
        Bundle data = new Bundle();
        data.putLong("activity_id", mActivityId);
        fragment.setArguments(data);

        // When permissions are missing, this returns false after requesting them, and the fragment
        // is added later from onRequestPermissionsResult.
        if (checkPermissions(true)) {
            replaceFragment();   // permissions ok, show the fragment
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug("MainFragmentActivity::onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    private void replaceFragment() {
        // commitAllowingStateLoss lets the transaction go through even if it runs after state has
        // been saved, for example when a permission result arrives around a pause, instead of
        // throwing IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_con_id, fragment).commitAllowingStateLoss();
    }

    private boolean checkPermissions(boolean request) {
        // Only the first two entries, camera and write storage, gate the fragment. Read storage
        // and audio are requested, but denying them does not block it.
        if ((ActivityCompat.checkSelfPermission(this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED ||
             ActivityCompat.checkSelfPermission(this, PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED)) {
            if (request) {
                // Request code 4096 is never compared in the result callback, which re-checks the
                // live permission state instead.
                ActivityCompat.requestPermissions(this, PERMISSIONS, 4096);
                return false;
            }
            else {
                // With request false, this is the path after the dialog has closed: a refusal ends
                // the activity instead of asking again.
                finish();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // requestCode and grantResults are ignored; the current grant state alone decides whether
        // the fragment is shown or the activity finishes.
        if (checkPermissions(false)) {
            replaceFragment(); // permissions ok, show the fragment
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("MainFragmentActivity::onStop()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug("MainFragmentActivity::onRestart()");
        BaseFragmentWrapper.onActivityRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("MainFragmentActivity::onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("MainFragmentActivity::onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("MainFragmentActivity::onDestroy()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("MainFragmentActivity::onStart()");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Logger.debug("MainFragmentActivity::onAttachFragment()");
    }
}
