// Stand-in for the FastBle library (com.clj.fastble), which no registry we reach serves: a small
// replacement written from BleUtils and UFastBle, doing the work through Android's Bluetooth API.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device as the scan saw it: its MAC, name, signal strength and advertised bytes.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final byte[] mScanRecord;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }
}
