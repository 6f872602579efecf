// Stand-in for the shop app's permission helper: checks and requests runtime permissions and
// reports the answer to a callback.
package com.weltetia.common.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionHelper {
    private static final int REQUEST_CODE = 0x7e10;
    private static PermissionResultCallBack pending;

    private PermissionHelper() {
    }

    /**
     * True when every permission is granted. Otherwise, when request is true, asks for them and
     * keeps the callback for onRequestPermissionsResult; returns false.
     */
    public static boolean hasGrantedPermissions(Activity activity, Bundle info, String[] permissions,
            boolean request, PermissionResultCallBack callBack) {
        boolean granted = true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (!granted && request) {
            pending = callBack;
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        }
        return granted;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
            String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        PermissionResultCallBack callBack = pending;
        pending = null;
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) {
            callBack.onGranted();
        } else {
            callBack.onDenied();
        }
    }

    /** Answers to a permission request; every method is a no-op by default. */
    public abstract static class PermissionResultCallBack {
        public void onGranted() {
        }

        public void onDenied() {
        }

        public void onCanceled() {
        }

        public void onIgnored() {
        }

        public void onOpenSetting() {
        }
    }
}
