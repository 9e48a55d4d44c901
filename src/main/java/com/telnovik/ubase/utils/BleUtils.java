/*
 * Wraps the fastble library's singleton BLE manager in static calls and turns each scan, connect,
 * notify and write outcome into a JSON object with code, msg and data for a uni-app JavaScript
 * callback. A successful onConnect stores the BleDevice in BleDeviceStorage. onDisconnect,
 * onStartNotify, onStopNotify, onWrite and getConnectState look that device up again by MAC, so
 * they find nothing for a MAC that has not been connected through onConnect. Notify and write
 * locate their target by uppercasing each discovered service and characteristic UUID string and
 * checking whether it contains the given fragment. A single static listener, set through
 * onBLEConnectionStateChange, is shared by all connections and told about disconnects. A code of
 * 200 means success and negative codes mean failure, and the exact numbers differ from method to
 * method.
 */
package com.telnovik.ubase.utils;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.telnovik.ubase.R;
import com.telnovik.ubase.data.BleDeviceStorage;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.UUID;

/**
 * All members are static, so there is no per-instance state; the only mutable field is the shared
 * disconnect listener below.
 */
public class BleUtils {
    private static final String TAG = "BleUtils";

    /**
     * Shared by every connection made through onConnect; each onBLEConnectionStateChange call
     * replaces it, and while it is null, disconnects are not reported.
     */
    private static UniJSCallback mConnectStateChangeCallback;

    /**
     * 初始化
     *
     * @param application
     */
    public static void onInitBle(Application application) {
        // Binds the library singleton to the application; every other method reaches that same
        // instance through getInstance.
        BleManager.getInstance().init(application);
    }


    /**
     * 是否支持蓝牙
     *
     * @return
     */
    public static boolean isSupportBle() {
        return BleManager.getInstance().isSupportBle();
    }

    /**
     * 蓝牙是否打开
     *
     * @return
     */
    public static boolean isBlueEnable() {
        return BleManager.getInstance().isBlueEnable();
    }

    /**
     * 打开蓝牙功能
     */
    public static void enableBluetooth() {
        BleManager.getInstance().enableBluetooth();
    }

    /**
     * 关闭蓝牙功能
     */
    public static void disableBluetooth() {
        BleManager.getInstance().disableBluetooth();
    }

    /**
     * 设置是否输出打印
     *
     * @param enable
     */
    public static void enableLog(boolean enable) {
        BleManager.getInstance().enableLog(enable);
    }

    /**
     * 设置重新连接次数
     *
     * @param count
     * @param interval
     */
    public static void setReConnectCount(int count, long interval) {
        BleManager.getInstance().setReConnectCount(count, interval);
    }

    /**
     * 设置分包发送长度
     *
     * @param length
     */
    public static void setSplitWriteNum(int length) {
        // Sets the packet size the library uses to split data in write; onWrite's success handler
        // waits for the last of these packets before answering JavaScript.
        BleManager.getInstance().setSplitWriteNum(length);
    }

    /**
     * 设置连接超时时间
     *
     * @param timeout
     */
    public static void setConnectOverTime(long timeout) {
        BleManager.getInstance().setConnectOverTime(timeout);
    }

    /**
     * 设置蓝牙操作超时时间
     *
     * @param timeout
     */
    public static void setOperateTimeout(int timeout) {
        BleManager.getInstance().setOperateTimeout(timeout);
    }

    /**
     * Builds the filter that later scans in onStartScan and onStartScanAllDevice run under. Both
     * arrays must be non-null, because their length is read. An empty array leaves that filter
     * unset on the builder.
     */
    public static void initScanRule(UUID[] serviceUuids, boolean fuzzy, String[] deviceNames,
            boolean isAutoConnect, long timeout) {
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder();
        if (serviceUuids.length > 0) {
            builder.setServiceUuids(serviceUuids);
        }

        if (deviceNames.length > 0) {
            // fuzzy is used only here, so it has no effect when deviceNames is empty.
            builder.setDeviceName(fuzzy, deviceNames);
        }

        builder.setAutoConnect(isAutoConnect);
        // A zero or negative timeout falls back to 10000, so 0 becomes 10000 and -5 becomes 10000,
        // while 5000 is kept as given.
        builder.setScanTimeOut(timeout <= 0 ? 10000 : timeout);
        BleScanRuleConfig scanRuleConfig = builder.build();
        BleManager.getInstance()
                .initScanRule(scanRuleConfig);
    }

    /**
     * 扫描蓝牙设备
     *
     * @param context
     * @param callback
     */
    public static void onStartScan(Context context, String mac, UniJSCallback callback) {
        LogUtils.e(TAG,"onStartScan mac : "+mac);
        //扫描前先看连接中是否已有设备,如果有返回"200"
        if (isConnected(mac)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 200);
            jsonObject.put("msg", context.getString(R.string.the_device_is_connected));
            jsonObject.put("data", null);

            // In this case no scan is started and data stays null, which sets this reply apart
            // from a search hit that also uses code 200.
            if (callback != null)
                callback.invoke(jsonObject);
            return;
        }

        // The scan runs under the rule last set by initScanRule, and its results arrive through
        // the three overrides below, which all report to the same callback.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Only a failed start is reported; a successful start is silent, and results come
                // through the other two overrides.
                if (!success) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", -1);
                    jsonObject.put("msg", context.getString(R.string.failed_to_start_search));
                    jsonObject.put("data", null);

                    if (callback != null)
                        callback.invoke(jsonObject);
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                String resultMac = result.getMac();
                // mac must be non-null because equals is called on it, and the comparison is
                // exact, so letter case and separators must match what the library reports.
                if (mac.equals(resultMac)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 200);
                    jsonObject.put("msg", context.getString(R.string.search_success));

                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("name", result.getName());
                    deviceInfo.put("mac", result.getMac());
                    deviceInfo.put("rssi", result.getRssi());
                    // The raw advertisement bytes are sent as a hex string produced by HexUtil
                    // rather than as a byte array.
                    deviceInfo.put("scanRecord", HexUtil.formatHexString(result.getScanRecord()));

                    jsonObject.put("data", deviceInfo);

                    if (callback != null)
                        callback.invoke(jsonObject);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // When the scan ends, the full result list is searched again for the MAC; the
                // first match is reported and the return stops the search.
                for (BleDevice d : scanResultList) {
                    String resultMac = d.getMac();
                    if (mac.equals(resultMac)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", 200);
                        jsonObject.put("msg", context.getString(R.string.search_success));

                        JSONObject deviceInfo = new JSONObject();
                        deviceInfo.put("name", d.getName());
                        deviceInfo.put("rssi", d.getRssi());
                        deviceInfo.put("mac", d.getMac());
                        deviceInfo.put("scanRecord", HexUtil.formatHexString(d.getScanRecord()));

                        jsonObject.put("data", deviceInfo);

                        if (callback != null)
                            callback.invoke(jsonObject);
                        return;
                    }
                }

                // Reached only when no device in the list had the MAC, including when the list is
                // empty; code -2 marks this timeout case.
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", -2);
                    jsonObject.put("msg", context.getString(R.string.search_timeout));
                    jsonObject.put("data", null);

                    callback.invoke(jsonObject);
                }
            }
        });
    }

    /**
     * 扫描所有蓝牙设备
     *
     * @param context
     * @param callback
     */
    public static void onStartScanAllDevice(Context context, UniJSCallback callback) {
        // Unlike onStartScan, this reports every device found and does not check for an existing
        // connection first.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (!success) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", -1);
                    jsonObject.put("msg", context.getString(R.string.failed_to_start_search));
                    jsonObject.put("data", null);

                    if (callback != null)
                        callback.invoke(jsonObject);
                }
            }

            @Override
            public void onScanning(BleDevice result) {
                JSONObject jsonObject = new JSONObject();
                // Code 1 marks an intermediate hit, and invokeAndKeepAlive keeps the JS callback
                // usable for the next device and for the final summary.
                jsonObject.put("code", 1);
                jsonObject.put("msg", context.getString(R.string.search_success));

                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("name", result.getName());
                deviceInfo.put("mac", result.getMac());
                deviceInfo.put("rssi", result.getRssi());
                deviceInfo.put("scanRecord", HexUtil.formatHexString(result.getScanRecord()));

                jsonObject.put("data", deviceInfo);

                if (callback != null)
                    callback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Builds one entry per device in the order the library lists them; with no devices
                // the array is empty and the code is still 200.
                JSONArray jsonArray = new JSONArray();
                for (BleDevice d : scanResultList) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", d.getName());
                    jsonObject.put("rssi", d.getRssi());
                    jsonObject.put("mac", d.getMac());
                    jsonObject.put("scanRecord", HexUtil.formatHexString(d.getScanRecord()));

                    jsonArray.add(jsonObject);
                }
                if (callback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", 200);
                    // This message is a fixed literal rather than a string resource, so it is not
                    // localized like the others.
                    jsonObject.put("msg", "搜索结束");
                    jsonObject.put("data", jsonArray);

                    callback.invoke(jsonObject);
                }
            }
        });
    }

    /**
     * 设置当前连接状态回调
     *
     * @param callback
     */
    public static void onBLEConnectionStateChange(UniJSCallback callback) {
        // Only one listener is kept; passing null turns off disconnect reporting for every
        // connection.
        mConnectStateChangeCallback = callback;
    }

    /**
     * 连接蓝牙
     *
     * @param mac
     * @param callback
     */
    public static void onConnect(Context context, String mac, UniJSCallback callback) {
        //连接前先看连接中是否已有设备,如果有返回"200"
        if (isConnected(mac)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 200);
            jsonObject.put("msg", context.getString(R.string.the_device_is_connected));
            jsonObject.put("data", null);

            if (callback != null)
                callback.invoke(jsonObject);
            return;
        }

        // Connects by MAC string; the connect outcome goes to callback once, while any later
        // disconnect goes to the shared mConnectStateChangeCallback.
        BleManager.getInstance().connect(mac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                //开启连接
                LogUtils.e(TAG,"onStartConnect ");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // The library's error description is appended after a full-width colon.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -1);
                jsonObject.put("msg", context.getString(R.string.connection_fail) + "："
                        + exception.getDescription());
                jsonObject.put("data", null);

                if (callback != null)
                    callback.invoke(jsonObject);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                //连接成功
                BleDeviceStorage.addBleDevice(bleDevice);

                // The device has just been stored by MAC above; notify, write, disconnect and
                // getConnectState depend on that entry to find it.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 200);
                jsonObject.put("msg", context.getString(R.string.connection_successful));

                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("name", bleDevice.getName());
                deviceInfo.put("mac", bleDevice.getMac());
                deviceInfo.put("rssi", bleDevice.getRssi());
                // Here scanRecord is put as the raw byte array, unlike the hex string used in the
                // scan results.
                deviceInfo.put("scanRecord", bleDevice.getScanRecord());

                jsonObject.put("data", deviceInfo);

                if (callback != null)
                    callback.invoke(jsonObject);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device,
                    BluetoothGatt gatt, int status) {
                // The field is read when the disconnect happens, so the listener registered at
                // that moment is used, not the one present when onConnect was called. Only the
                // isActiveDisConnected flag is passed on, without a MAC, so with several devices
                // the listener can't tell which one dropped.
                if (mConnectStateChangeCallback != null) {
                    mConnectStateChangeCallback.invokeAndKeepAlive(isActiveDisConnected);
                }
            }
        });
    }

    /**
     * 断开连接
     *
     * @param mac
     */
    public static void onDisconnect(String mac) {
        // Looks up the device stored by onConnect, and no callback reports the outcome.
        BleManager.getInstance().disconnect(BleDeviceStorage.getBleDevice(mac));
    }

    /**
     * 停止扫描
     */
    public static void onStopScan() {
        BleManager.getInstance().cancelScan();
    }


    /**
     * 注册通知
     *
     * @param mac
     * @param serviceUuid
     * @param characteristicUuid
     */
    public static void onStartNotify(Context context, String mac,
            String serviceUuid, String characteristicUuid,
            UniJSCallback resultCallBack, UniJSCallback callback) {
        // resultCallBack receives the one-shot outcome of registration, and callback is kept alive
        // for every incoming notification. Errors that occur before registration go only to
        // resultCallBack.
        BleDevice bleDevice = BleDeviceStorage.getBleDevice(mac);
        if (null == bleDevice) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg", context.getString(R.string.no_device_information_was_found));
            jsonObject.put("data", null);

            if (resultCallBack != null)
                resultCallBack.invoke(jsonObject);
            return;
        }

        //获取BluetoothGatt实例
        BluetoothGatt bluetoothGatt = BleManager.getInstance()
                .getBluetoothGatt(bleDevice);
        // A null Gatt leaves no service list to search, so registration stops here with the same
        // -1 code as a missing device.
        if (null == bluetoothGatt) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg",
                    context.getString(R.string.failed_to_obtain_device_characteristic_value));
            jsonObject.put("data", null);

            if (resultCallBack != null)
                resultCallBack.invoke(jsonObject);
            return;
        }

        //根据服务UUID获取服务对象
        String uuid_service = null;
        String uuid_characteristics = null;
        boolean subscribed = false;
        // Matching works on string form. String.valueOf(UUID) gives lowercase hex, which is
        // uppercased before contains, so serviceUuid and characteristicUuid must be uppercase and
        // non-null and may be fragments. For example, "FFE0" matches
        // 0000ffe0-0000-1000-8000-00805f9b34fb, while "ffe0" matches nothing.
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : services) {
            uuid_service = String.valueOf(bluetoothGattService.getUuid());

            //判断服务UUID是否相同
            if (uuid_service.toUpperCase()
                    .contains(serviceUuid)) {
                //根据特征UUID获取特征对象
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    uuid_characteristics = String.valueOf(characteristic.getUuid());
                    //判断特征UUID是否相同
                    if (uuid_characteristics.toUpperCase()
                            .contains(characteristicUuid)) {
                        // The loops do not stop at the first match, so every matching
                        // characteristic of every matching service is subscribed, and each
                        // subscription reports its own result to resultCallBack.
                        subscribed = true;
                        BleManager.getInstance()
                                .notify(bleDevice, uuid_service, uuid_characteristics,
                                        new BleNotifyCallback() {
                                            @Override
                                            public void onNotifySuccess() {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("code", 200);
                                                jsonObject.put("msg",
                                                        context.getString(R.string.registration_notification_successful));
                                                jsonObject.put("data", null);

                                                if (resultCallBack != null) {
                                                    resultCallBack.invoke(jsonObject);
                                                }
                                            }

                                            @Override
                                            public void onNotifyFailure(BleException exception) {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("code", -1);
                                                jsonObject.put("msg",
                                                        context.getString(R.string.failed_to_register_notification)
                                                                + "： "
                                                                + exception.getDescription());
                                                jsonObject.put("data", null);

                                                if (resultCallBack != null) {
                                                    resultCallBack.invoke(jsonObject);
                                                }
                                            }

                                            @Override
                                            public void onCharacteristicChanged(byte[] data) {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("code", 200);
                                                jsonObject.put("msg",
                                                        context.getString(R.string.receive_data));
                                                // Notification bytes are put under value rather than
                                                // data, as the raw byte array, and no data key is
                                                // set.
                                                jsonObject.put("value", data);

                                                if (callback != null) {
                                                    callback.invokeAndKeepAlive(jsonObject);
                                                }
                                            }
                                        });
                    }
                }
            }
        }

        // subscribed only records that notify was requested; the actual success or failure arrives
        // later through the notify callbacks.
        if (!subscribed) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("msg", context.getString(R.string.characteristic_value_do_not_match));
            jsonObject.put("data", null);

            if (resultCallBack != null)
                resultCallBack.invoke(jsonObject);
            return;
        }
    }

    /**
     * 注销通知
     *
     * @param mac
     * @param serviceUuid
     * @param characteristicUuid
     * @return
     */
    public static boolean onStopNotify(String mac,
            String serviceUuid, String characteristicUuid) {
        // Uses the same lookup and uppercase contains matching as onStartNotify but reports a
        // boolean instead: false when the device, the Gatt or a matching characteristic is
        // missing, and otherwise the library's stopNotify result for the first match.
        BleDevice bleDevice = BleDeviceStorage.getBleDevice(mac);
        if (null == bleDevice) {
            return false;
        }

        //获取BluetoothGatt实例
        BluetoothGatt bluetoothGatt = BleManager.getInstance()
                .getBluetoothGatt(bleDevice);
        if (null == bluetoothGatt) {
            return false;
        }
        //根据服务UUID获取服务对象
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : services) {
            String uuid_service = String.valueOf(bluetoothGattService.getUuid());

            //判断服务UUID是否相同
            if (uuid_service.toUpperCase()
                    .contains(serviceUuid)) {
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    String uuid_characteristics = String.valueOf(characteristic.getUuid());
                    if (uuid_characteristics.toUpperCase()
                            .contains(characteristicUuid)) {
                        return BleManager.getInstance()
                                .stopNotify(bleDevice, uuid_service, uuid_characteristics);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断当前连接状态（根据MAC判断）
     *
     * @param mac
     * @return
     */
    public static boolean isConnected(String mac) {
        // onStartScan and onConnect use this to answer 200 at once when the MAC already has a
        // connection.
        return BleManager.getInstance()
                .isConnected(mac);
    }

    /**
     * 获取当前连接状态（根据BleDevice判断）
     *
     * @param mac
     * @return
     */
    public static int getConnectState(String mac) {
        // Unlike isConnected, this passes the device stored by onConnect, so a MAC that was never
        // connected through onConnect is looked up as null before the library is asked.
        return BleManager.getInstance()
                .getConnectState(BleDeviceStorage.getBleDevice(mac));
    }

    /**
     * 断开所有连接的设备
     */
    public static void onDisconnectAllDevice() {
        // This acts only on the library's connections and leaves BleDeviceStorage untouched.
        BleManager.getInstance()
                .disconnectAllDevice();
    }


    /**
     * 特征写入
     *
     * @param mac
     * @param serviceUuid
     * @param characteristicUuid
     */
    public static void onWrite(Context context, String mac,
            String serviceUuid, String characteristicUuid, byte[] data,
            UniJSCallback callback) {
        // Codes tell the cases apart: -2 for no stored device, -3 for no Gatt, -1 for no matching
        // characteristic or a failed write, and 200 once the last packet is written.
        BleDevice bleDevice = BleDeviceStorage.getBleDevice(mac);
        if (null == bleDevice) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -2);
            jsonObject.put("msg", context.getString(R.string.no_device_information_was_found));
            jsonObject.put("data", null);

            if (callback != null)
                callback.invoke(jsonObject);
            return;
        }

        //获取BluetoothGatt实例
        BluetoothGatt bluetoothGatt = BleManager.getInstance()
                .getBluetoothGatt(bleDevice);
        if (null == bluetoothGatt) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -3);
            jsonObject.put("msg",
                    context.getString(R.string.failed_to_obtain_device_characteristic_value));
            jsonObject.put("data", null);

            if (callback != null)
                callback.invoke(jsonObject);
            return;
        }

        //根据服务UUID获取服务对象
        String uuid_service = null;
        String uuid_characteristics = null;
        // Uses the same uppercase contains matching as onStartNotify, but only the first matching
        // characteristic is written, and the return after write ends the search.
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : services) {
            uuid_service = String.valueOf(bluetoothGattService.getUuid());

            //判断服务UUID是否相同
            if (uuid_service.toUpperCase()
                    .contains(serviceUuid)) {
                //根据特征UUID获取特征对象
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    uuid_characteristics = String.valueOf(characteristic.getUuid());

                    //判断特征UUID是否相同
                    if (uuid_characteristics.toUpperCase()
                            .contains(characteristicUuid)) {
                        // The library may split data into packets of the length set by
                        // setSplitWriteNum and report each one through onWriteSuccess with current
                        // and total. Only the last packet's success is passed on to JS, so a later
                        // packet's failure can still be.
                        BleManager.getInstance()
                                .write(bleDevice, uuid_service, uuid_characteristics,
                                        data, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total,
                                                    byte[] justWrite) {
                                                // For data split into 3 packets, current runs 1, 2,
                                                // 3 against a total of 3, and only the call with
                                                // current 3 gets past this check.
                                                if (current < total) {
                                                    return;
                                                }
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("code", 200);
                                                jsonObject.put("msg",
                                                        context.getString(R.string.successful_written));
                                                jsonObject.put("data", null);

                                                if (callback != null)
                                                    callback.invoke(jsonObject);
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                                // A failure is passed on with the library's
                                                // description after the message, and each failure
                                                // callback reports separately.
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("code", -1);
                                                jsonObject.put("msg",
                                                        context.getString(R.string.failed_to_write)
                                                                + ": " + exception.getDescription());
                                                jsonObject.put("data", null);

                                                if (callback != null)
                                                    callback.invoke(jsonObject);
                                            }
                                        });

                        return;
                    }
                }
            }
        }

        // Each match returns above, so here no service or characteristic matched.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", -1);
        jsonObject.put("msg", context.getString(R.string.characteristic_value_do_not_match));
        jsonObject.put("data", null);

        if (callback != null)
            callback.invoke(jsonObject);
    }
}
