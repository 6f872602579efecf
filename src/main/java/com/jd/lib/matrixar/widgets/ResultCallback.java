/*
 * Passes an XViewManager result string to the fragment only while the fragment is set and resumed;
 * otherwise the result is dropped.
 */
package com.jd.lib.matrixar.widgets;

import com.jd.lib.matrixar.xview.XViewManager;

final class ResultCallback extends XViewManager.ResultListener {
    final XViewLoader controller;

    ResultCallback( XViewLoader l) {
        controller = l;
    }

    @Override
    public final void onResult( String str) {
        if (controller.fragment != null && controller.fragment.isResumed()) {
            controller.fragment.handleXViewRequest(str);
        }
    }
}
