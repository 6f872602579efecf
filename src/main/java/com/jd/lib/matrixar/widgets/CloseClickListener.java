/*
 * On click, hides the XView container without freeing its space in the layout, then tells the
 * fragment the XView was closed.
 */
package com.jd.lib.matrixar.widgets;

import android.view.View;

import com.jd.lib.matrixar.util.Logger;

final class CloseClickListener implements View.OnClickListener {
    final XViewLoader controller;

    CloseClickListener( XViewLoader l) {
        controller = l;
    }


    @Override
    public final void onClick( View v) {
        controller.layout.setVisibility(View.INVISIBLE);
        Logger.log("XView::mOnClickCloseListener,onClick()");
        controller.fragment.onXViewClosed();

    }
}
