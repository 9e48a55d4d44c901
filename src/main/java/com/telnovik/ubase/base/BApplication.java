/*
 * Application subclass that, after the base DCloudApplication startup, runs BuglyUtils.onInit and
 * then BleUtils.onInitBle with this application.
 */
package com.telnovik.ubase.base;

import com.telnovik.ubase.utils.BleUtils;
import com.telnovik.ubase.utils.BuglyUtils;

import io.dcloud.application.DCloudApplication;

public class BApplication extends DCloudApplication {
    public void onCreate() {
        super.onCreate();
        BuglyUtils.onInit(this);
        BleUtils.onInitBle(this);
    }

    public void onTerminate() {
        super.onTerminate();
    }
}
