/*
 * On an XView error, logs and asks the fragment to close the XView; unlike closing, the
 * container's visibility is left unchanged.
 */
package com.jd.lib.matrixar.widgets;

import android.view.View;

import com.jd.lib.matrixar.util.Logger;

final class ErrorClickListener implements View.OnClickListener {
    final XViewLoader controller;

    ErrorClickListener( XViewLoader l) {
        controller = l;
    }

    @Override
    public final void onClick( View v) {
        Logger.log("XView::mOnErrorListener,onClick()");
        controller.fragment.onXViewClosed();
    }
}
