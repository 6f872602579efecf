/*
 * Handles fetched activity info for MainFragment, acting only while the fragment is resumed,
 * visible and the device is supported. It stores the info on the fragment, then either ends the
 * flow with a report and error view, or stops the scanning UI and hands the activity to the marker
 * controller for type 1 or to the host's XView loader for type 2.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.DialogUtil;
import com.jd.lib.matrixar.util.DownloadManager.DownloadCallback;
import com.jd.lib.matrixar.util.Logger;
import com.jd.lib.matrixar.util.ReportUtil;
import com.jd.lib.matrixar.model.ActivityInfo;
import com.weltetia.common.utils.CommonUtil;

/**
 * 活动信息回调
 * 
 */
final class ActivityInfoCallback extends DownloadCallback {
    final MainFragment fragment;
    ActivityInfoCallback( MainFragment fragment ) {
        this.fragment = fragment;
    }
    @Override
    public final void onEnd(Object result) {
        final ActivityInfo activityInfo = (ActivityInfo) result;
        if( fragment.isResumed() && fragment.isVisible() && !MainFragment.isUnsupportedDevice() ) {
            if(activityInfo.detect_result ) {
                fragment.activityInfo = activityInfo;
                // Status -1 or -2, or a type 1 activity whose data is invalid, ends the flow here.
                // The report is always sent; the dialog only when isArFlow is set.
                if(activityInfo.activity_status == -1 || activityInfo.activity_status == -2 || (activityInfo.activity_type == 1 && activityInfo.invalid())) {
                    if(fragment.isArFlow)DialogUtil.show( fragment.activity, "抱歉，活动已经结束，下次早点来呦！" );
                    ReportUtil.report( fragment.activity, ReportUtil.EVENT_ACTIVITY, "", activityInfo.activity_status, fragment.isArFlow );
                    Logger.error( "data error : " + activityInfo.toString() );
                    fragment.showError();
                    return;
                }
                // Scanning UI, that is shake detection, scan animation, advert and guide, is
                // turned off before anything is loaded.
                ReportUtil.report( fragment.activity, ReportUtil.EVENT_ACTIVITY, activityInfo.msgUrl, activityInfo.activity_id, fragment.isArFlow );
                fragment.motionScanner.stopShakeDetection();
                fragment.showScanAnimate( false );
                fragment.updateAdvert( false );
                fragment.updateArGuide( false );
                // 加载AR活动信息
                if( fragment.arMarkerController != null && activityInfo.activity_type == 1 ) {
                    fragment.arMarkerController.loadActivity( activityInfo );
                    fragment.setScanState( 4 );
                }
                else if( activityInfo.activity_type == 2 ) {
                    fragment.setScanState( 5 );
                    fragment.arHostCallback.loadXView( activityInfo.xview_url, activityInfo.activity_id, fragment.isArFlow);
                }
                // Every accepted activity, of any type, sets KEY_ACTIVITY_SHOWN to 1 with a
                // synchronous commit.
                CommonUtil.getJdSharedPreferences().edit().putInt( Config.KEY_ACTIVITY_SHOWN, 1 ).commit();
            }
            else {
                // A false detect_result is reported with activity id -1.
                ReportUtil.report( fragment.activity, ReportUtil.EVENT_ACTIVITY, activityInfo.msgUrl, -1L, fragment.isArFlow );
                fragment.showError();
            }
            
        }
        else {
            Logger.info( "Mainfragment::onEnd(),fragment has not available or not support!" );
        }
    }
    @Override
    public final void onError(Exception e) {
        if( Config.DEBUG ) {
            Logger.info( "活动回调 MainFragment::mCallback::onError()" );
            e.printStackTrace();
        }
        fragment.showError();
    }
}
