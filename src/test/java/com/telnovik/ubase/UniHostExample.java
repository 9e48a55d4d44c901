/*
 * Builds every module from the plugin list, then drives the modules through a scripted run: a BLE
 * scan, connect, notify and write against a simulated peripheral, then the CH340 serial flow from
 * init to read, then the calendar picker. Each JS call goes through call, which finds the
 * @UniJSMethod by name and parameter count through reflection, swaps the UniJSCallback.class
 * marker for printing callbacks and prints any return value. Order matters: the peripheral must
 * advertise before the scan and answer only after onConnect has opened its GATT, and the UART
 * steps run from init through list, permission and open before reading and writing.
 */
package com.telnovik.ubase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnovik.ubase.module.UCH34xUARTDriverTest;
import com.telnovik.ubase.module.UCalendarPickerTest;
import com.telnovik.ubase.module.UFastBleTest;
import com.telnovik.ubase.ui.activity.MainActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The start: plays the uni-app host's part. It registers the modules that
 * assets/dcloud_uniplugins.json names, hands each MainActivity, and calls their JS methods,
 * printing each reply. The BLE peripheral, the CH340 and the tap on the picker are simulated.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    /**
     * Maps each module name from the plugin list to its instance; call looks modules up here, and
     * a name that was never registered fails with a NullPointerException.
     */
    final Map<String, UniModule> modules = new HashMap<>();

    /**
     * Each callback prints under the call's name; invokeAndKeepAlive just forwards to invoke, so a
     * callback that fires repeatedly prints every time.
     */
    UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** Calls a module's JS method by name, as JavaScript does; callbacks print under that name. */
    void call(String module, String method, Object... args) throws Exception {
        String name = module + "." + method;
        for (int i = 0; i < args.length; i++) {
            // UniJSCallback.class is a marker meaning a callback goes here; args is rewritten in
            // place, and varargs gives each call a fresh array.
            args[i] = args[i] == UniJSCallback.class ? callback(name) : args[i];
        }
        // The first public method with this name and parameter count that carries @UniJSMethod is
        // used, without comparing parameter types; reflection unboxes the arguments, so a boxed
        // 9600 reaches an int parameter.
        for (Method m : modules.get(module).getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(UniJSMethod.class)) {
                Object result = m.invoke(modules.get(module), args);
                // A synchronous return value, such as isConnected's boolean, is printed as if a
                // callback had received it.
                if (m.getReturnType() != void.class) {
                    callback(name).invoke(result);
                }
                return;
            }
        }
        // Reached when the module has no annotated method with that name and parameter count.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plugin file lists the modules under nativePlugins[0].plugins, each with a name and a
        // class, and only that first nativePlugins entry is read.
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            // The \A delimiter makes next() return the whole stream as a single token.
            JSONObject plugins = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (Object plugin : plugins.getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins")) {
                JSONObject entry = (JSONObject) plugin;
                UniModule module = (UniModule) Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance();
                // Set directly, as the host would, so that BaseModule's getContext() returns this
                // activity.
                module.mUniSDKInstance = new UniSDKInstance(activity);
                modules.put(entry.getString("name"), module);
            }
        }
        // The marker that is passed in place of a callback; call replaces it.
        Class<?> cb = UniJSCallback.class;

        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String mac = UFastBleTest.MAC;
        // The peripheral is registered before the scan starts, so that the scan can find it.
        UFastBleTest.advertise(adapter, mac, "Lock1");
        call("UFastBle", "enableBluetooth");
        call("UFastBle", "isBlueEnable");
        JSONObject scan = JSON.parseObject("{uuids: [], fuzzy: true, names: ['Lock'], autoConnect: false, timeOut: 2000}");
        // fluentPut adds the MAC to the parsed rule and returns the same object.
        call("UFastBle", "onStartScan", scan.fluentPut("mac", mac), cb);
        // Advances the main looper by the rule's 2000 ms timeOut so the end of the scan reaches
        // its callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        call("UFastBle", "onConnect", JSON.parseObject("{connectOverTime: 5000}").fluentPut("mac", mac), cb);
        // This must come after onConnect, because it answers the newest GATT the app opened for
        // this MAC: it adds service FFE0 and reports the connection.
        BluetoothGattCharacteristic ch = UFastBleTest.answerConnection(adapter, mac);
        call("UFastBle", "onStartNotify", UFastBleTest.target(mac, "FFE0"), cb, cb);
        ch.setValue(new byte[]{0x10, 0x20});
        // Fakes a notification from the peripheral by calling the app's GATT callback directly
        // with the new value.
        shadowOf(UFastBleTest.gattOf(adapter, mac)).getGattCallback()
                .onCharacteristicChanged(UFastBleTest.gattOf(adapter, mac), ch, ch.getValue());
        call("UFastBle", "onWrite", UFastBleTest.target(mac, "FFE0").fluentPut("hexString", "A1B2"), cb);
        call("UFastBle", "isConnected", mac);

        // Plugs in a device of vendor 0x1a86, which the driver tests show is accepted, with
        // permission already granted.
        UCH34xUARTDriverTest.plugIn((UsbManager) activity.getSystemService(Context.USB_SERVICE), 0x1a86, true);
        call("UCH34xUARTDriver", "onInit");
        call("UCH34xUARTDriver", "onResumeUsbList");
        call("UCH34xUARTDriver", "onResumeUsbPermission");
        call("UCH34xUARTDriver", "onOpenDevice");
        call("UCH34xUARTDriver", "isConnected");
        call("UCH34xUARTDriver", "onUartInit");
        // The casts to byte make the boxed arguments match byte parameters, since call does not
        // compare types.
        call("UCH34xUARTDriver", "setConfig", 9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
        // The hex is space-separated, and the driver test reads these three bytes back.
        call("UCH34xUARTDriver", "onWriteData", "01 02 0A");
        // The 8 is passed as the second argument; the reply goes to the printing callback.
        call("UCH34xUARTDriver", "onReadData", cb, 8);

        call("UCalendarPicker", "onShow", cb);
        // Runs the posted work so the picker dialog is showing before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        // The tap on a day answers the onShow callback, which prints it.
        UCalendarPickerTest.pickADay(ShadowDialog.getLatestDialog());
    }
}
