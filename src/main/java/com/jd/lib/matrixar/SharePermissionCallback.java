package com.jd.lib.matrixar;

import com.jd.lib.matrixar.config.Config;
import com.weltetia.common.permission.PermissionHelper;

// Permission callback for saving to the album
final class SharePermissionCallback extends PermissionHelper.PermissionResultCallBack {
    final ShareActivity activity;

    SharePermissionCallback(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDenied() {
        super.onDenied();
    }

    @Override
    public final void onCanceled() {
        super.onCanceled();
    }

    @Override
    public final void onGranted() {
        // Only a grant starts the save, which is sent as msgSaveAlbum so saveToAlbum runs on
        // messageHandler's looper. Every other outcome only defers to the base class.
        super.onGranted();
        this.activity.messageHandler.sendEmptyMessage(Config.msgSaveAlbum);
    }

    @Override
    public final void onIgnored() {
        super.onIgnored();
    }

    @Override
    public final void onOpenSetting() {
        super.onOpenSetting();
    }
}
