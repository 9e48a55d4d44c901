// Stand-in for WCH's CH34x UART driver (a vendor jar no registry we reach serves) and for the
// CH340/CH341 chip itself, a device: written from UCH34xUARTDriver, it finds and opens the chip
// through Android's UsbManager, and the chip's TX is wired to its RX (a loopback plug), so what is
// written is what is read next.
package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;

public class CH34xUARTDriver {

    private static final int WCH_VENDOR_ID = 0x1a86;

    private final UsbManager mUsbManager;
    private final Context mContext;
    private final String mPermissionAction;
    private final ArrayDeque<Byte> mLoopback = new ArrayDeque<>();
    private UsbDeviceConnection mConnection;
    private int mBaudRate;
    private byte mDataBits;
    private byte mStopBits;
    private byte mParity;
    private byte mFlowControl;

    public CH34xUARTDriver(UsbManager usbManager, Context context, String permissionAction) {
        mUsbManager = usbManager;
        mContext = context;
        mPermissionAction = permissionAction;
    }

    public boolean UsbFeatureSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /** 0 when a CH34x is plugged in, -1 when none is. */
    public int ResumeUsbList() {
        return EnumerateDevice() == null ? -1 : 0;
    }

    /** 0 when the app may use the CH34x; else asks for permission and answers -2; -1 with none. */
    public int ResumeUsbPermission() {
        UsbDevice device = EnumerateDevice();
        if (device == null) {
            return -1;
        }
        if (mUsbManager.hasPermission(device)) {
            return 0;
        }
        Intent intent = new Intent(mPermissionAction).setPackage(mContext.getPackageName());
        mUsbManager.requestPermission(device,
                PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return -2;
    }

    public UsbDevice EnumerateDevice() {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == WCH_VENDOR_ID) {
                return device;
            }
        }
        return null;
    }

    public void OpenDevice(UsbDevice device) {
        mConnection = mUsbManager.openDevice(device);
    }

    public boolean isConnected() {
        return mConnection != null;
    }

    public void CloseDevice() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
        mLoopback.clear();
    }

    public boolean UartInit() {
        return isConnected();
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        if (!isConnected()) {
            return false;
        }
        mBaudRate = baudRate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
        mFlowControl = flowControl;
        return true;
    }

    /** The count of bytes sent, -1 with no open device. */
    public synchronized int WriteData(byte[] data, int length) {
        if (!isConnected()) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            mLoopback.add(data[i]);
        }
        return length;
    }

    /** The count of bytes received into buffer (0 when none wait), -1 with no open device. */
    public synchronized int ReadData(byte[] buffer, int length) {
        if (!isConnected()) {
            return -1;
        }
        int count = 0;
        while (count < length && !mLoopback.isEmpty()) {
            buffer[count++] = mLoopback.poll();
        }
        return count;
    }
}
