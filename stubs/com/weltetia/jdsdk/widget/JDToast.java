// Stand-in for the shop app's toast widget: wraps an android.widget.Toast.
package com.weltetia.jdsdk.widget;

import android.content.Context;
import android.widget.Toast;

public class JDToast {
    private final Toast toast;

    /** The type byte selects the host's toast style; this stand-in shows a plain toast. */
    public JDToast(Context context, byte type) {
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static JDToast makeText(Context context, CharSequence text, int duration) {
        JDToast jt = new JDToast(context, (byte) 0);
        jt.setText(text);
        jt.setDuration(duration);
        return jt;
    }

    public static JDToast makeText(Context context, int resId, int duration) {
        JDToast jt = new JDToast(context, (byte) 0);
        jt.setText(resId);
        jt.setDuration(duration);
        return jt;
    }

    public void setText(int resId) {
        toast.setText(resId);
    }

    public void setText(CharSequence text) {
        toast.setText(text);
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
