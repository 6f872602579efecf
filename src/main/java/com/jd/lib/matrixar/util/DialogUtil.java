package com.jd.lib.matrixar.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Simple message dialogs.
 */
public final class DialogUtil {

    /** A message with an OK button. */
    public static void showMessage(Activity activity, String text) {
        show(activity, text);
    }

    /** A message with an OK button. */
    public static void show(Activity activity, String text) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton("确定", null)
                .show();
    }

    /** A message with a "重试" button, which calls retry.onClick(null), and a cancel button. */
    public static void show(Activity activity, String text, final View.OnClickListener retry) {
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retry.onClick(null);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
