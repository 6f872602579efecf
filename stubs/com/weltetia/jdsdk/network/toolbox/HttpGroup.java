// Stand-in for the shop app's HTTP stack: keeps the cookie string it sends.
package com.weltetia.jdsdk.network.toolbox;

public final class HttpGroup {
    private static String cookies;

    private HttpGroup() {
    }

    public static void setCookies(String value) {
        cookies = value;
    }
}
