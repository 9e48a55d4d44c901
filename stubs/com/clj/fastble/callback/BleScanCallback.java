// Stand-in for the FastBle library (com.clj.fastble), which no registry we reach serves: a small
// replacement written from BleUtils and UFastBle, doing the work through Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
