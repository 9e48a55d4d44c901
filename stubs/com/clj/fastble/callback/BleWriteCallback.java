// Stand-in for the FastBle library (com.clj.fastble), which no registry we reach serves: a small
// replacement written from BleUtils and UFastBle, doing the work through Android's Bluetooth API.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
