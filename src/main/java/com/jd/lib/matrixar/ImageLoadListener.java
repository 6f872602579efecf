/*
 * Logs each image load result by its URI. On a failed load it also hides MainFragment's
 * activityCenterView, whatever view the loader passes in.
 */
package com.jd.lib.matrixar;

import android.view.View;

import com.jd.lib.matrixar.util.Logger;
import com.weltetia.app.util.image.listener.JDImageLoadingListener;

/**
 * The centre activity icon hides again when its image cannot be loaded.
 */
final class ImageLoadListener implements JDImageLoadingListener {
    final MainFragment fragment;

    ImageLoadListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view) {
        Logger.i("ImageLoadListener::onLoadingComplete()imageUri=" + imageUri);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view) {
        Logger.e("ImageLoadListener::onLoadingFailed()imageUri=" + imageUri);
        // INVISIBLE keeps the icon's layout space, where GONE would not.
        fragment.activityCenterView.setVisibility(View.INVISIBLE);
    }
}
