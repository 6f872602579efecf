// Stand-in for the shop app's login state: keeps the user state and user info.
package com.weltetia.common.login;

import org.json.JSONObject;

public final class LoginUserBase {
    private static int userState;
    private static JSONObject userInfo;

    private LoginUserBase() {
    }

    public static void setUserState(int state) {
        userState = state;
    }

    public static void setUserInfo(JSONObject info) {
        userInfo = info;
    }
}
