// Stand-in for the shop app's host start-up: keeps the Application for the other stand-ins
// and initializes Fresco.
package com.weltetia.common.auraSetting;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public final class AuraGlobalSetting {
    private static Application application;

    private AuraGlobalSetting() {
    }

    public static void initJdMallBaseApplication(Application app) {
        application = app;
        Fresco.initialize(app);
    }

    /** The Application kept by initJdMallBaseApplication. */
    public static Application getApplication() {
        return application;
    }
}
