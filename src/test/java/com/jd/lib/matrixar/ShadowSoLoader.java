package com.jd.lib.matrixar;

import android.content.Context;

import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registered in robolectric.properties (shadows=...). Robolectric leaves
 * ApplicationInfo.nativeLibraryDir null, so the real SoLoader.init (called by
 * Fresco.initialize) dies with an NPE in ApplicationSoSource. Every public SoLoader.init
 * overload ends here; SoLoader's own test mode (a no-op SoSource) replaces it.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags, SoFileLoader soFileLoader) {
        SoLoader.setInTestMode();
    }
}
