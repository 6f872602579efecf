// Stand-in for the shop app's login safety manager: keeps the cookie string.
package com.weltetia.common.login;

public final class SafetyManager {
    private static String cookies;

    private SafetyManager() {
    }

    public static void saveCookies(String value) {
        cookies = value;
    }

    public static String getCookies() {
        return cookies;
    }
}
