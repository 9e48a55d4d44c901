/*
 * JavaScript-facing Bluetooth LE module whose every method forwards to static BleUtils methods, so
 * scan, connection and notify state lives there rather than in this module instance. Its own work
 * is argument handling: it pulls mac, service and characteristic ids, scan options and timeouts
 * out of the JSON objects sent from JavaScript, turns UUID strings into UUID objects and hex text
 * into bytes, and passes the callbacks through. Both scan methods install a scan rule with
 * initScanRule before starting the scan, and onConnect hands over its timeout through
 * setConnectOverTime before calling onConnect.
 */
package com.telnovik.ubase.module;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.utils.HexUtil;
import com.telnovik.ubase.base.BaseModule;
import com.telnovik.ubase.utils.BleUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.UUID;

public class UFastBle extends BaseModule {

    private static final String TAG = "UFastBle";

    /**
     *  是否支持当前设备
     */
    @UniJSMethod(uiThread = false)
    public boolean isSupportBle() {
        return BleUtils.isSupportBle();
    }

    /**
     *  蓝牙是否开启
     */
    @UniJSMethod(uiThread = false)
    public boolean isBlueEnable() {
        return BleUtils.isBlueEnable();
    }

    /**
     * 打开蓝牙
     */
    @UniJSMethod(uiThread = false)
    public void enableBluetooth() {
        BleUtils.enableBluetooth();
    }

    /**
     * 禁用蓝牙
     */
    @UniJSMethod(uiThread = false)
    public void disableBluetooth() {
        BleUtils.disableBluetooth();
    }

    /**
     *  蓝牙日志
     */
    @UniJSMethod(uiThread = false)
    public void enableLog(boolean isEnable) {
        BleUtils.enableLog(isEnable);
    }

    /**
     * 搜索制定设别
     */
    @UniJSMethod(uiThread = false)
    public void onStartScan(JSONObject jsonObject, UniJSCallback callback) {
        // Expected keys: mac, uuids, fuzzy, names, autoConnect, timeOut. fuzzy, autoConnect and
        // timeOut are unboxed to primitives, so each must be present, and uuids must be a non-null
        // array because its length is read.
        String mac = jsonObject.getString("mac");
        String[] uuidStrs = jsonObject.getObject("uuids", String[].class);
        boolean fuzzy = jsonObject.getBoolean("fuzzy");
        String[] names = jsonObject.getObject("names", String[].class);
        boolean autoConnect = jsonObject.getBoolean("autoConnect");
        long timeOut = jsonObject.getLong("timeOut");
        // An empty uuids array gives an empty UUID array; each entry must be in standard UUID
        // form, or UUID.fromString throws IllegalArgumentException.
        int len = uuidStrs.length;
        UUID[] uuids = new UUID[len];
        for (int i = 0; i < len; i++) {
            uuids[i] = UUID.fromString(uuidStrs[i]);
        }

        // The rule is installed before the scan starts, so the scan that follows runs under these
        // settings.
        BleUtils.initScanRule(uuids, fuzzy, names, autoConnect, timeOut);
        BleUtils.onStartScan(getContext(), mac, callback);
    }

    /**
     * 搜索所有设备
     */
    @UniJSMethod(uiThread = false)
    public void onStartScanAllDevice(JSONObject jsonObject, UniJSCallback callback) {
        // Same parsing as onStartScan, minus the mac key, and with the same need for fuzzy,
        // autoConnect, timeOut and uuids to be present.
        String[] uuidStrs = jsonObject.getObject("uuids", String[].class);
        boolean fuzzy = jsonObject.getBoolean("fuzzy");
        String[] names = jsonObject.getObject("names", String[].class);
        boolean autoConnect = jsonObject.getBoolean("autoConnect");
        long timeOut = jsonObject.getLong("timeOut");
        int len = uuidStrs.length;
        UUID[] uuids = new UUID[len];
        for (int i = 0; i < len; i++) {
            uuids[i] = UUID.fromString(uuidStrs[i]);
        }

        BleUtils.initScanRule(uuids, fuzzy, names, autoConnect, timeOut);
        // Unlike onStartScan, no mac is passed, so the scan is not narrowed to one address.
        BleUtils.onStartScanAllDevice(getContext(), callback);
    }

    /**
     * 停止扫描设备
     */
    @UniJSMethod(uiThread = false)
    public void onStopScan() {
        BleUtils.onStopScan();
    }

    /**
     * 设备断开连接回调
     */
    @UniJSMethod(uiThread = false)
    public void onBLEConnectionStateChange(UniJSCallback callback) {
        // The callback is passed straight to BleUtils; this module keeps no reference to it.
        BleUtils.onBLEConnectionStateChange(callback);
    }

    /**
     * 连接特定设备
     */
    @UniJSMethod(uiThread = false)
    public void onConnect(JSONObject jsonObject, UniJSCallback callback) {
        // connectOverTime is unboxed, so the key must be present in the JSON.
        long connectOverTime = jsonObject.getLong("connectOverTime");
        String mac = jsonObject.getString("mac");
        // The timeout goes to BleUtils through its own setter, not as an argument of onConnect,
        // and is set before the connect call.
        BleUtils.setConnectOverTime(connectOverTime);
        BleUtils.onConnect(getContext(), mac, callback);
    }

    @UniJSMethod(uiThread = false)
    public void onDisconnect(String mac) {
        BleUtils.onDisconnect(mac);
    }

    /**
     * 开启Notify
     */
    @UniJSMethod(uiThread = false)
    public void onStartNotify(JSONObject jsonObject, UniJSCallback callback, UniJSCallback dataCallback) {
        String mac = jsonObject.getString("mac");
        String serviceId = jsonObject.getString("serviceId");
        String characteristicId = jsonObject.getString("characteristicId");

        // Two callbacks are passed separately: callback for the outcome of starting the notify,
        // and dataCallback for the data it delivers.
        BleUtils.onStartNotify(getContext(), mac, serviceId, characteristicId, callback, dataCallback);
    }

    @UniJSMethod(uiThread = false)
    public void onStopNotify(JSONObject jsonObject) {
        // The same mac, serviceId and characteristicId keys used by onStartNotify name the
        // notification to stop.
        String mac = jsonObject.getString("mac");
        String serviceId = jsonObject.getString("serviceId");
        String characteristicId = jsonObject.getString("characteristicId");
        BleUtils.onStopNotify(mac, serviceId, characteristicId);
    }

    @UniJSMethod(uiThread = false)
    public boolean isConnected(String mac) {
        return BleUtils.isConnected(mac);
    }

    @UniJSMethod(uiThread = false)
    public int getConnectState(String mac) {
        return BleUtils.getConnectState(mac);
    }

    @UniJSMethod(uiThread = false)
    public void onDisconnectAllDevice() {
        BleUtils.onDisconnectAllDevice();
    }

    @UniJSMethod(uiThread = false)
    public void onWrite(JSONObject jsonObject, UniJSCallback callback) {
        String mac = jsonObject.getString("mac");
        String serviceId = jsonObject.getString("serviceId");
        String characteristicId = jsonObject.getString("characteristicId");
        String hexString = jsonObject.getString("hexString");
        // The hex text is turned into bytes with HexUtil here, whereas the UART module uses
        // TypeChangeUtils for the same step.
        BleUtils.onWrite(getContext(), mac, serviceId, characteristicId, HexUtil.hexStringToBytes(hexString), callback);
    }

}
