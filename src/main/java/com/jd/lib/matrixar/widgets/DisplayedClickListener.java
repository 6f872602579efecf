/*
 * Acts when XViewManager signals that the XView is displayed. It clears the fragment's loading
 * flag, shows the container and raises it, then reports the event with the url, activity id and
 * flow flag saved by the last XViewLoader.show.
 */
package com.jd.lib.matrixar.widgets;

import android.view.View;

import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.util.ReportUtil;

final class DisplayedClickListener implements View.OnClickListener {
    final XViewLoader controller;

    DisplayedClickListener(XViewLoader l) {
        controller = l;
    }

    @Override
    public final void onClick( View v) {

        Logger.log("XView::mOnViewDisplayedListener()");
        controller.fragment.setXViewLoading(false);

        controller.layout.setVisibility(View.VISIBLE);
        // Raises the container above its siblings in the parent.
        controller.layout.bringToFront();
        // In the AR flow the back button is raised above the page.
        if (controller.isArFlow) {
            controller.fragment.showBackButton();
        }
        ReportUtil.report(
                controller.activity,
                ReportUtil.EVENT_XVIEW_DISPLAYED,
                controller.url,
                controller.activityId,
                controller.isArFlow
        );
    }
}
