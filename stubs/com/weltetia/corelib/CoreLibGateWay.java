// Stand-in for the shop app's core library entry: keeps the debug flag.
package com.weltetia.corelib;

public final class CoreLibGateWay {
    private static boolean debug;

    private CoreLibGateWay() {
    }

    public static void init(boolean isDebug) {
        debug = isDebug;
    }
}
