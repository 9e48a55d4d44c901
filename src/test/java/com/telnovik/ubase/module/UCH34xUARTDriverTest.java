/*
 * Robolectric tests of the UART module against a shadow USB manager: plugIn registers a fake USB
 * device with a chosen vendor id and permission, and each test moves the module through onInit,
 * listing, permission, open, init and config, write and read. The tests pin that every call before
 * onInit answers false, -1 or a -1 reply, that a 0x1a86 device is listed while 0x0403 is not, that
 * a missing permission leads to a broadcast request, and that written bytes come back on read.
 */
package com.telnovik.ubase.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONObject;
import com.telnovik.ubase.Replies;
import com.telnovik.ubase.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UCH34xUARTDriverTest {

    /**
     * All three are rebuilt before each test, so no module or device state passes from one test to
     * the next.
     */
    Activity activity;
    UsbManager usbManager;
    UCH34xUARTDriver uart;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The module gets the activity as its context, as the host would give it.
        uart = Replies.module(UCH34xUARTDriver.class, activity);
    }

    /**
     * A shortcut that uses this test's own USB manager.
     */
    void plugIn(int vendorId, boolean permitted) {
        plugIn(usbManager, vendorId, permitted);
    }

    /** Plugs in a USB device of this vendor. */
    public static void plugIn(UsbManager usbManager, int vendorId, boolean permitted) {
        // Only the vendor id and the permission vary between calls; the path, the product id and
        // the serial stay fixed.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x7523, 0, 0, 0, "maker",
                "USB Serial", "1.00", new UsbConfiguration[]{new UsbConfiguration(1, "c", 0, 50)}, "SN",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN";
                    }
                });
        // permitted decides whether the shadow manager reports permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
    }

    @Test
    public void everyCallAnswersUninitialisedBeforeOnInit() {
        // Until onInit, every call answers false or -1, or a reply with code -1, and open and
        // close return without effect.
        assertFalse(uart.isSupportUsbHost());
        assertEquals(-1, uart.onResumeUsbPermission());
        assertEquals(-1, uart.onResumeUsbList());
        uart.onOpenDevice();
        uart.onCloseDevice();
        assertFalse(uart.onUartInit());
        assertFalse(uart.setConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0));
        assertFalse(uart.isConnected());
        assertEquals(-1, uart.onWriteData("01"));
        Replies replies = new Replies();
        uart.onReadData(replies, 8);
        // Reads answer through the callback rather than a return value, even when the module is
        // not initialised.
        assertEquals(-1, replies.last().getIntValue("code"));
        assertEquals("未初始化", replies.last().getString("msg"));
    }

    @Test
    public void usbHostSupportFollowsTheSystemFeature() {
        uart.onInit();
        // The shadow package manager lacks FEATURE_USB_HOST by default, so support is false until
        // the feature is added.
        assertFalse(uart.isSupportUsbHost());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertTrue(uart.isSupportUsbHost());
    }

    @Test
    public void listAndPermissionNeedAPermittedChip() {
        uart.onInit();
        // With no device plugged in, both calls answer a negative number.
        assertTrue(uart.onResumeUsbList() < 0);
        assertTrue(uart.onResumeUsbPermission() < 0);
        // A device from vendor 0x0403 is still not listed.
        plugIn(0x0403, true);
        assertTrue(uart.onResumeUsbList() < 0);

        plugIn(0x1a86, false);
        // A 0x1a86 device is listed even without permission, and 0 means it was found.
        assertEquals(0, uart.onResumeUsbList());
        // Without permission, the module asks for it and answers a negative number.
        assertTrue(uart.onResumeUsbPermission() < 0);
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result proves the
        // module created the broadcast request for this action and package.
        Intent asked = new Intent("cn.wch.wchusbdriver.USB_PERMISSION").setPackage(activity.getPackageName());
        assertNotNull(PendingIntent.getBroadcast(activity, 0, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        plugIn(0x1a86, true);
        assertEquals(0, uart.onResumeUsbPermission());
    }

    @Test
    public void openAndClose() {
        uart.onInit();
        uart.onOpenDevice();
        // Opening with no device plugged in leaves the module disconnected.
        assertFalse(uart.isConnected());
        plugIn(0x1a86, true);
        uart.onOpenDevice();
        assertTrue(uart.isConnected());
        uart.onCloseDevice();
        assertFalse(uart.isConnected());
    }

    @Test
    public void uartInitAndConfigOnceOpen() {
        uart.onInit();
        plugIn(0x1a86, true);
        // onUartInit needs an open device; a device that is only plugged in is not enough.
        assertFalse(uart.onUartInit());
        uart.onOpenDevice();
        assertTrue(uart.onUartInit());
        assertTrue(uart.setConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0));
    }

    @Test
    public void writtenBytesAreReadBack() {
        uart.onInit();
        plugIn(0x1a86, true);
        uart.onOpenDevice();
        // Three space-separated hex pairs give three bytes, so 3 is returned.
        assertEquals(3, uart.onWriteData("01 02 0A"));
        Replies replies = new Replies();
        uart.onReadData(replies, 8);
        JSONObject reply = replies.last();
        assertEquals(200, reply.getIntValue("code"));
        assertEquals("收到数据", reply.getString("msg"));
        // Read data comes back as lowercase hex pairs, each followed by a space, so 0x0A becomes
        // "0a ".
        assertEquals("01 02 0a ", reply.getString("data"));
        Replies again = new Replies();
        // The first read consumed everything, so a second read answers an empty string.
        uart.onReadData(again, 8);
        assertEquals("", again.last().getString("data"));
    }
}
