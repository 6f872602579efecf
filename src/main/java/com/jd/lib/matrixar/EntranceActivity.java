/*
 * Test launcher screen. It builds a scrolling column of fifteen buttons and, during creation,
 * writes a fixed login cookie and user state so that later network calls look signed in. Tapping a
 * button opens MainFragmentActivity and passes the button's id as the activity id.
 */
package com.jd.lib.matrixar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weltetia.common.login.LoginUserBase;
import com.weltetia.common.login.SafetyManager;
import com.weltetia.jdsdk.network.toolbox.HttpGroup;
import com.weltetia.jdsdk.network.toolbox.HttpGroupAdapter;
import com.weltetia.jdsdk.utils.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EntranceActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(true);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.canScrollVertically(1);

        // The loop bound is inclusive, so ids 11 to 25 give 15 buttons, and onClick reads each
        // view id back as the activity id.
        for (int i = 11; i <= 25; i++) {
            Button btn = new Button(this);
            btn.setId(i);
            btn.setText("活动" + String.valueOf(i));
            btn.setOnClickListener(this);
            ll.addView(btn);
        }
        sv.addView(ll);
        setContentView(sv);

        //mall登陆
        JSONObject json = new JSONObject();
        try {
            // The pin is URL-encoded only inside the cookie string; the JSON below stores it
            // unencoded. Cookies are saved first so that the two getCookies calls copy the same
            // value into both HTTP clients.
            SafetyManager.saveCookies("pin=" + URLEncoder.encode("demo_user", "utf-8") + "; " +
                    "wskey=YOUR_WSKEY;");

            HttpGroup.setCookies(SafetyManager.getCookies());
            HttpGroupAdapter.setCookies(SafetyManager.getCookies());

            json.put("pin", "demo_user");
            // User state, user info and the "login" flag are set only if nothing earlier threw.
            // The exceptions are just printed, so the screen still appears without a login.
            LoginUserBase.setUserState(1);
            LoginUserBase.setUserInfo(json);
            SharedPreferencesUtil.putBoolean("login", true);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(EntranceActivity.this, MainFragmentActivity.class);

        // The activity_id in this URI is always "11"; only the extra below changes with the tapped
        // button.
        String param = "{\"category\":\"jump\",\"des\":\"matrixar\",\"activity_id\":\"11\", \"activity_url\":\"http://shop.example\"}";
        intent.setData(Uri.parse("openApp.shopMobile://virtual?params=" + param));
        intent.putExtra("activity_id", v.getId());
        intent.putExtra("activity_url", "https://shop.example");
        startActivity(intent);
    }
}
