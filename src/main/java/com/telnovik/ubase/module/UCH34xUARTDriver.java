/*
 * Exposes a CH34xUARTDriver to uni-app JavaScript as methods that run off the UI thread. onInit
 * creates the one driver kept in mDriver. Every other method first checks mDriver and, if it is
 * still null, returns a fallback instead of touching the driver: -1, false, an error callback, or
 * nothing. Data crosses the bridge as hex text: writes turn a hex string into bytes with
 * TypeChangeUtils.toByteArray, and reads send back a JSON object with code, msg and data, where
 * data is the hex of the bytes received.
 */
package com.telnovik.ubase.module;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.alibaba.fastjson.JSONObject;
import com.telnovik.ubase.base.BaseModule;
import com.telnovik.ubase.utils.TypeChangeUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class UCH34xUARTDriver extends BaseModule {

    public CH34xUARTDriver mDriver;
    /**
     * Action string handed to the driver constructor for its USB permission request.
     */
    private static String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";

    @UniJSMethod(uiThread = false)
    public void onInit() {
        // Repeat calls keep the first driver, so calling onInit more than once is harmless.
        if (mDriver == null) {
            mDriver = new CH34xUARTDriver((UsbManager) getContext().getSystemService(Context.USB_SERVICE), getContext(),
                    ACTION_USB_PERMISSION);
        }
    }

    /**
     * 是否支持
     */
    @UniJSMethod(uiThread = false)
    public boolean isSupportUsbHost() {
        if (mDriver == null) return false;
        return mDriver.UsbFeatureSupported();// 判断系统是否支持USB HOST
    }

    /**
     * 申请权限
     */
    @UniJSMethod(uiThread = false)
    public int onResumeUsbPermission() {
        // -1 here means onInit has not run; any other value is the driver's own
        // ResumeUsbPermission result, passed through unchanged.
        if (mDriver == null) return -1;
        return mDriver.ResumeUsbPermission();
    }

    /**
     * 枚举所有USB设备
     */
    @UniJSMethod(uiThread = false)
    public int onResumeUsbList() {
        if (mDriver == null) return -1;
        return mDriver.ResumeUsbList();
    }

    /**
     * 枚举USB设备并打开找到的设备
     */
    @UniJSMethod(uiThread = false)
    public void onOpenDevice() {
        if (mDriver == null) {
            return;
        }
        // Only the device returned by EnumerateDevice is opened; if it is null, nothing is opened
        // and the void return gives the caller no sign of that.
        UsbDevice device = mDriver.EnumerateDevice();// 枚举USB设备
        if (device != null) {// 打开USB设备
            mDriver.OpenDevice(device);
        }
    }

    @UniJSMethod(uiThread = false)
    public void onCloseDevice() {
        if (mDriver == null) {
            return;
        }
        mDriver.CloseDevice();// 关闭USB设备，释放资源
    }

    @UniJSMethod(uiThread = false)
    public boolean onUartInit() {
        if (mDriver == null) {
            return false;
        }
        return mDriver.UartInit();// 初始化CH341芯片
    }

    @UniJSMethod(uiThread = false)
    public boolean setConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        if (mDriver == null) {
            return false;
        }
        // All five settings go to the driver unchanged, with no range checks here.
        return mDriver.SetConfig(baudRate, dataBits, stopBits, parity, flowControl);
    }

    @UniJSMethod(uiThread = false)
    public boolean isConnected() {
        if (mDriver == null) {
            return false;
        }
        return mDriver.isConnected();
    }

    @UniJSMethod(uiThread = false)
    public void onReadData(UniJSCallback callback, int readLen) {
        // With no callback there is nowhere to report, so it returns before any read.
        if (callback == null) {
            return;
        }
        // Not initialized: reply code -1 with null data.
        if (mDriver == null) {
            JSONObject res = new JSONObject();
            res.put("code", -1);
            res.put("msg", "未初始化");
            res.put("data", null);
            callback.invoke(res);
            return;
        }
        // The buffer holds readLen bytes, so readLen caps how much one call can return; 0 gives an
        // empty read.
        byte[] buffer = new byte[readLen];
        int count = mDriver.ReadData(buffer, readLen);
        try {
            // The 10 ms pause comes after the read and only delays the reply; if it is
            // interrupted, the reply is code -2 with null data and the bytes already read are
            // dropped.
            Thread.sleep(10);
            JSONObject res = new JSONObject();
            res.put("code", 200);
            res.put("msg", "收到数据");
            // Only the count of bytes the read returned is converted to hex.
            res.put("data", TypeChangeUtils.toHexString(buffer, count));
            callback.invoke(res);
        } catch (InterruptedException e) {
            JSONObject res = new JSONObject();
            res.put("code", -2);
            res.put("msg", "数据异常");
            res.put("data", null);
            callback.invoke(res);
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public int onWriteData(String hexString) {
        if (mDriver == null) {
            return -1;
        }
        // The whole converted array is sent; the return value is the driver's WriteData result, or
        // -1 when not initialized.
        byte[] data = TypeChangeUtils.toByteArray(hexString);
        return mDriver.WriteData(data, data.length);// 发送数据
    }

}
