/*
 * Sends a captured picture back to the host page as JSON with action getPicture, state 1, the
 * fragment's callback params and the Base64 image, then returns photoState to idle.
 */
package com.jd.lib.matrixar;

import com.jd.lib.matrixar.config.Config;
import com.jd.lib.matrixar.util.IntentUtil;
import com.weltetia.jdsdk.secure.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照回调
 * 
 */
final class PictureResultCallback extends IntentUtil.ByteArrayCallback {
    final MainFragment fragment;
    PictureResultCallback( MainFragment fragment ) {
        this.fragment = fragment;
    }
    @Override
    public final void onResult(byte[] image) {
        JSONObject result = new JSONObject();
        try {
            result.put( "action", "getPicture" );
            result.put( "state", "1" );
            result.put( "cb_params", fragment.callbackParams );
            result.put( "image", Base64.encodeBytes( image )  );
        }
        catch( JSONException e ) {
            // A JSON error is only printed; the partly filled object is still sent.
            e.printStackTrace();
        }
        // The && guard makes the script do nothing when the page has not defined the callback.
        String js = "window.nativeARMatrixCallback && window.nativeARMatrixCallback(" + result.toString() + ")";
        fragment.arHostCallback.evaluateJs( js );
        fragment.photoState = Config.PHOTO_IDLE;
    }
}
