/*
 * A single static, process-wide map keeps one device per MAC, and adding a device with the same
 * MAC replaces the earlier one.
 */
package com.telnovik.ubase.data;

import com.clj.fastble.data.BleDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices connected through BleUtils.onConnect, by MAC.
 */
public class BleDeviceStorage {

    private static final Map<String, BleDevice> mBleDevices = new ConcurrentHashMap<>();

    public static void addBleDevice(BleDevice bleDevice) {
        mBleDevices.put(bleDevice.getMac(), bleDevice);
    }

    public static BleDevice getBleDevice(String mac) {
        // ConcurrentHashMap rejects null keys, so a null MAC returns null without reaching the
        // map.
        return mac == null ? null : mBleDevices.get(mac);
    }
}
