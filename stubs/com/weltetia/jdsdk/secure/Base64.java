// Stand-in for the shop app's Base64 helper: android.util.Base64 without line breaks.
package com.weltetia.jdsdk.secure;

public final class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
