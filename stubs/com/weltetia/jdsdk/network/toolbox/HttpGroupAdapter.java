// Stand-in for the shop app's second HTTP stack: keeps the cookie string it sends.
package com.weltetia.jdsdk.network.toolbox;

public final class HttpGroupAdapter {
    private static String cookies;

    private HttpGroupAdapter() {
    }

    public static void setCookies(String value) {
        cookies = value;
    }
}
