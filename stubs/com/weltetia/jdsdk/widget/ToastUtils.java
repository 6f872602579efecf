// Stand-in for the shop app's toast helpers: shows JDToasts on the main thread.
package com.weltetia.jdsdk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.weltetia.common.auraSetting.AuraGlobalSetting;

public final class ToastUtils {
    private ToastUtils() {
    }

    /** A short toast over the Application kept at start-up; callable from any thread. */
    public static void shortToast(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JDToast.makeText(AuraGlobalSetting.getApplication(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastInCenter(final Context context, final byte type, final String text,
            final int duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                JDToast jt = new JDToast(context, type);
                jt.setText(text);
                jt.setDuration(duration);
                jt.setGravity(Gravity.CENTER, 0, 0);
                jt.show();
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
