/*
 * Sets up the process: MultiDex is installed in attachBaseContext, which runs before onCreate, so
 * classes in secondary dex files can load when onCreate initialises the mall base settings and
 * core library.
 */
package com.jd.lib.matrixar;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.weltetia.common.auraSetting.AuraGlobalSetting;
import com.weltetia.corelib.CoreLibGateWay;

public class MatrixArApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AuraGlobalSetting.initJdMallBaseApplication(this);
        CoreLibGateWay.init(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);  //将分包合并到主包
    }
}
