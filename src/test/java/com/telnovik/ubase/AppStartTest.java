/*
 * Checks under Robolectric that application start-up leaves Bugly holding the expected app id,
 * that UFastBle's BLE support answer follows the package manager's system feature, and that
 * MainActivity can be built and driven through setup.
 */
package com.telnovik.ubase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.telnovik.ubase.base.BApplication;
import com.telnovik.ubase.module.UFastBle;
import com.telnovik.ubase.ui.activity.MainActivity;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartSetsUpBleAndBuglyAndOpensMainActivity() throws Exception {
        BApplication app = (BApplication) RuntimeEnvironment.getApplication();
        UFastBle ble = Replies.module(UFastBle.class, app);
        // Robolectric's package manager reports no BLE feature until the shadow is told otherwise,
        // so the first answer is false.
        assertFalse(ble.isSupportBle());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(ble.isSupportBle());
        // This passes only if Bugly was initialised during application start with a BUGLY_APPID of
        // bugly-app-id.
        assertEquals("bugly-app-id", CrashReport.getAppID());
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
