// Stand-in for the shop app's image display: loads a URL into a SimpleDraweeView through Fresco
// (or setImageURI on a plain ImageView).
package com.weltetia.common.utils;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.weltetia.app.util.image.listener.JDImageLoadingListener;

public final class JDImageUtils {
    private JDImageUtils() {
    }

    public static void displayImage(String url, ImageView view) {
        displayImage(url, view, null, false, null, null);
    }

    public static void displayImage(String url, ImageView view, Object options, boolean useCache) {
        displayImage(url, view, options, useCache, null, null);
    }

    /** options, useCache and progressListener are the host's tuning; this stand-in ignores them. */
    public static void displayImage(final String url, ImageView view, Object options, boolean useCache,
            final JDImageLoadingListener listener, Object progressListener) {
        if (!(view instanceof SimpleDraweeView)) {
            view.setImageURI(url == null ? null : Uri.parse(url));
            return;
        }
        final SimpleDraweeView drawee = (SimpleDraweeView) view;
        drawee.setController(Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setOldController(drawee.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        if (listener != null) {
                            listener.onLoadingComplete(url, drawee);
                        }
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        if (listener != null) {
                            listener.onLoadingFailed(url, drawee);
                        }
                    }
                })
                .build());
    }
}
