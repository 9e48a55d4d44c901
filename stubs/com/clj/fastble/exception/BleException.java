// Stand-in for the FastBle library (com.clj.fastble), which no registry we reach serves: a small
// replacement written from BleUtils and UFastBle, doing the work through Android's Bluetooth API.
package com.clj.fastble.exception;

public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
