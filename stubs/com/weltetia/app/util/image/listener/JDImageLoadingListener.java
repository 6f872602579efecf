// Stand-in for the shop app's image loading listener: told when an image is shown or failed.
package com.weltetia.app.util.image.listener;

import android.view.View;

public interface JDImageLoadingListener {
    void onLoadingComplete(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view);
}
