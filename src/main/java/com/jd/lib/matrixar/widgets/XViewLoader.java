/*
 * Owns an XViewManager and connects it to MainFragment and a container layout. show stores the
 * url, activity id and AR flag that the listeners read later, marks the fragment as loading, then
 * asks the manager to show the XView with four callbacks built on this loader. dismiss and loadUrl
 * hand off to the manager.
 */
package com.jd.lib.matrixar.widgets;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.jd.lib.matrixar.MainFragment;
import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.xview.XViewManager;

public final class XViewLoader {
    private XViewManager loader;
    RelativeLayout layout;
    Activity activity;
    MainFragment fragment = null;
    String url;
    long activityId;
    boolean isArFlow = false;

    public XViewLoader(

            Activity a,
            MainFragment f,
            RelativeLayout l
    ) {
        layout = l;
        activity = a;
        fragment = f;
        loader = new XViewManager();
    }

    public final void show(
    String url,
            long activityId,
            boolean isArFlow
    ) {

        Logger.log("showActivityXview()url=" + url);

        // These fields must be set before loader.show, because DisplayedClickListener reads them
        // when the view appears.
        this.url = url;
        this.activityId = activityId;
        this.isArFlow = isArFlow;


        fragment.setXViewLoading(true);
        loader.show(
                activity,
                layout,
                url,
                !isArFlow,
                new CloseClickListener(this),
                new ErrorClickListener(this),
                new DisplayedClickListener(this),
                new ResultCallback(this)
        );
    }

    public final void dismiss() {

        loader.close();
    }

    public final void loadUrl(String url) {
        loader.loadUrl(url);
    }
}
