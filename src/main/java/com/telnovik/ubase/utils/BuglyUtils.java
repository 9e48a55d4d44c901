/*
 * Reads the Bugly app id from the application's manifest meta-data and starts crash reporting with
 * it, in debug mode when BuildConfig.DEBUG is set.
 */
package com.telnovik.ubase.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telnovik.aptinstall.BuildConfig;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Tencent Bugly crash reporting. The app id is the manifest's BUGLY_APPID meta-data.
 */
public class BuglyUtils {

    private static final String TAG = "BuglyUtils";

    public static void onInit(Application application) {
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // When the manifest has no meta-data at all, the id is null and initCrashReport still
            // runs with it.
            String appId = info.metaData == null ? null : info.metaData.getString("BUGLY_APPID");
            CrashReport.initCrashReport(application, appId, BuildConfig.DEBUG);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "onInit : " + e.getMessage());
        }
    }
}
