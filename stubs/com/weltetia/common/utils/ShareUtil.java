// Stand-in for the shop app's share panel: the system chooser over an ACTION_SEND text intent.
package com.weltetia.common.utils;

import android.app.Activity;
import android.content.Intent;

import com.weltetia.common.entity.ShareInfo;

public final class ShareUtil {
    private ShareUtil() {
    }

    public static void panel(Activity activity, ShareInfo info) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{info.title, info.desc, info.url, info.imageUrl}) {
            if (part != null && !part.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, info.title);
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(send, info.title));
    }
}
