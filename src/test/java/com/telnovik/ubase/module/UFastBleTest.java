/*
 * Robolectric tests of the BLE module over shadow Bluetooth classes. advertise places a scan
 * result for a MAC, and answerConnection plays the peripheral once the module has opened a GATT.
 * The tests cover the scan filters, connecting with timeout and retry, connection-state events,
 * notifications and packet writes, reading each reply through Replies. setUp turns the adapter on,
 * and tearDown stops the scan, disconnects every device and resets the reconnect settings held by
 * the static BleUtils. A connect must always come before the peripheral's answer, because gattOf
 * takes the newest GATT for the MAC.
 */
package com.telnovik.ubase.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.telnovik.ubase.Replies;
import com.telnovik.ubase.utils.BleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UFastBleTest {

    /**
     * Public so that UniHostExample can drive the same peripheral.
     */
    public static final String MAC = "00:11:22:33:44:55";
    static final String OTHER_MAC = "66:77:88:99:AA:BB";
    /**
     * Services and characteristics are given in the full base-UUID form, while target() passes the
     * short forms FFE0 and FFE1; the tests show that the short forms resolve to these.
     */
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The client characteristic configuration descriptor, which a notification subscription
     * writes.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // flags, the 16-bit service UUID FFE0, and the name "Lock1"
    static final byte[] RECORD = {2, 1, 6, 3, 3, (byte) 0xe0, (byte) 0xff, 6, 9, 'L', 'o', 'c', 'k', '1'};

    UFastBle ble;
    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ble = Replies.module(UFastBle.class, app);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is on for every test; single tests switch it off to reach the off branch.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Stops work a test may have left running and resets the retries to none, since the
        // reconnect settings live in static BleUtils and would leak into the next test.
        ble.onStopScan();
        ble.onDisconnectAllDevice();
        BleUtils.setReConnectCount(0, 0);
    }

    void advertise(String mac, String name) {
        advertise(adapter, mac, name);
    }

    /** A peripheral that advertises RECORD under the given name. */
    public static void advertise(BluetoothAdapter adapter, String mac, String name) {
        // getRemoteDevice gives the shadowed device for the MAC, and the name set here is the name
        // the scan reports.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Besides RSSI -60 and RECORD, the arguments are event type, primary and secondary PHY,
        // advertising SID, tx power and periodic interval.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, 0x11, 1, 0, 0xff, 127, -60, 0,
                ScanRecord.parseFromBytes(RECORD), System.nanoTime()));
    }

    /**
     * Builds a scan rule as JavaScript sends it; an empty names or uuids array applies no filter
     * on that field, as the scan-all test shows.
     */
    static JSONObject rule(String mac, String[] uuids, String[] names, long timeOut) {
        JSONObject rule = new JSONObject();
        rule.put("mac", mac);
        rule.put("uuids", uuids);
        // With fuzzy on, the name Lock matches the advertised name Lock1.
        rule.put("fuzzy", true);
        rule.put("names", names);
        rule.put("autoConnect", false);
        rule.put("timeOut", timeOut);
        return rule;
    }

    /**
     * The characteristic is always FFE1; tests that need another one change characteristicId with
     * fluentPut.
     */
    public static JSONObject target(String mac, String serviceId) {
        JSONObject target = new JSONObject();
        target.put("mac", mac);
        target.put("serviceId", serviceId);
        target.put("characteristicId", "FFE1");
        return target;
    }

    /**
     * connectOverTime is how many milliseconds an attempt waits before it is reported as failed.
     */
    static JSONObject connectOptions(String mac, long connectOverTime) {
        JSONObject options = new JSONObject();
        options.put("mac", mac);
        options.put("connectOverTime", connectOverTime);
        return options;
    }

    /**
     * Runs the main-looper tasks due within ms, which is how the scan and connect timeouts fire.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects through the module to a peripheral with one notify and write characteristic. */
    BluetoothGattCharacteristic connect(String mac, Replies replies) {
        // The module opens a GATT here, and the peripheral's answer has to follow.
        ble.onConnect(connectOptions(mac, 5000), replies);
        return answerConnection(adapter, mac);
    }

    /** The peripheral answers the connection the app started, with its service FFE0. */
    public static BluetoothGattCharacteristic answerConnection(BluetoothAdapter adapter, String mac) {
        BluetoothGatt gatt = gattOf(adapter, mac);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        // The shadow GATT offers this service on discovery and accepts notifications on ch;
        // notifyConnection then fires the connected callback.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        shadowOf(gatt).notifyConnection(mac);
        return ch;
    }

    public static BluetoothGatt gattOf(BluetoothAdapter adapter, String mac) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts();
        // The newest GATT is taken, because each connect or retry opens another.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void switchesBluetoothAndLog() {
        // Starts from off so that enableBluetooth can be seen taking effect.
        shadowOf(adapter).setEnabled(false);
        assertFalse(ble.isBlueEnable());
        ble.enableBluetooth();
        assertTrue(ble.isBlueEnable());
        ble.disableBluetooth();
        assertFalse(ble.isBlueEnable());
        // Only checks that switching logging off and on does not throw.
        ble.enableLog(false);
        ble.enableLog(true);
    }

    @Test
    public void scanFindsTheDeviceByMacAndFiltersByNameAndService() {
        advertise(MAC, "Lock1");
        Replies found = new Replies();
        // The rule matches the MAC, service FFE0 and the name prefix Lock, so the reply arrives
        // during the call, before any idling.
        ble.onStartScan(rule(MAC, new String[]{SERVICE.toString()}, new String[]{"Lock"}, 1000), found);
        JSONObject data = found.last().getJSONObject("data");
        assertEquals(200, found.last().getIntValue("code"));
        assertEquals("Lock1", data.getString("name"));
        assertEquals(MAC, data.getString("mac"));
        assertEquals(-60, data.getIntValue("rssi"));
        // The scanRecord is RECORD as lowercase hex: 14 bytes give 28 characters.
        assertEquals("0201060303e0ff06094c6f636b31", data.getString("scanRecord"));
        // Lets the 1000 ms timeout pass before the next scan starts.
        idle(1000);

        Replies byName = new Replies();
        ble.onStartScan(rule(MAC, new String[0], new String[]{"Door"}, 1000), byName);
        // The name Door never matches Lock1, so nothing arrives before the timeout.
        assertEquals(0, byName.all.size());
        idle(1000);
        // After timeOut, a scan that found nothing answers -2.
        assertEquals(-2, byName.last().getIntValue("code"));

        Replies byService = new Replies();
        // The characteristic's UUID is not among the advertised services, so the service filter
        // rejects the device.
        ble.onStartScan(rule(MAC, new String[]{CHARACTERISTIC.toString()}, new String[0], 1000), byService);
        idle(1000);
        assertEquals(-2, byService.last().getIntValue("code"));

        shadowOf(adapter).setEnabled(false);
        Replies off = new Replies();
        ble.onStartScan(rule(MAC, new String[0], new String[0], 1000), off);
        // With the adapter off, the scan answers -1 at once.
        assertEquals(-1, off.last().getIntValue("code"));
    }

    @Test
    public void scanAllReportsEachDeviceThenTheList() {
        advertise(MAC, "Lock1");
        advertise(OTHER_MAC, "Lock2");
        Replies replies = new Replies();
        // The 60 s timeout never fires here, and the scan ends with onStopScan.
        ble.onStartScanAllDevice(rule(null, new String[0], new String[0], 60000), replies);
        assertEquals(2, replies.all.size());
        // Each device is reported with code 1 as it is found, so two devices give two replies
        // before the stop.
        assertEquals(1, ((JSONObject) replies.all.get(0)).getIntValue("code"));
        ble.onStopScan();
        JSONObject end = replies.last();
        // Stopping the scan ends it with code 200 and the list of every device found.
        assertEquals(200, end.getIntValue("code"));
        JSONArray list = end.getJSONArray("data");
        assertEquals(2, list.size());
        assertTrue(list.toJSONString().contains("Lock2"));
    }

    @Test
    public void connectSucceedsOrTimesOut() {
        Replies replies = new Replies();
        connect(MAC, replies);
        // The connect reply, code 200 with the MAC, arrives during answerConnection.
        assertEquals(200, replies.last().getIntValue("code"));
        assertEquals(MAC, replies.last().getJSONObject("data").getString("mac"));
        assertTrue(ble.isConnected(MAC));
        assertEquals(BluetoothProfile.STATE_CONNECTED, ble.getConnectState(MAC));

        Replies scan = new Replies();
        ble.onStartScan(rule(MAC, new String[0], new String[0], 1000), scan);
        // A scan for a device that is already connected answers at once with a message instead of
        // scanning.
        assertEquals("设备已连接", scan.last().getString("msg"));

        Replies late = new Replies();
        // No peripheral answers for OTHER_MAC, so after connectOverTime of 3000 ms the reply is -1
        // with Timeout in its message.
        ble.onConnect(connectOptions(OTHER_MAC, 3000), late);
        idle(3000);
        assertEquals(-1, late.last().getIntValue("code"));
        assertTrue(late.last().getString("msg").contains("Timeout"));
        assertFalse(ble.isConnected(OTHER_MAC));
    }

    @Test
    public void aFailedConnectIsTriedAgainAfterTheInterval() {
        // Allows one retry, 1000 ms after a failure.
        BleUtils.setReConnectCount(1, 1000);
        Replies replies = new Replies();
        ble.onConnect(connectOptions(OTHER_MAC, 3000), replies);
        // The first attempt times out at 3000 ms and the retry is due 1000 ms later, at 4000 ms;
        // at 3999 ms nothing has been reported and only one GATT exists.
        idle(3999);
        assertEquals(0, replies.all.size());
        assertEquals(1, shadowOf(adapter.getRemoteDevice(OTHER_MAC)).getBluetoothGatts().size());
        // At 4000 ms the retry opens a second GATT, and answerConnection answers that newest one.
        idle(1);
        answerConnection(adapter, OTHER_MAC);
        assertEquals(200, replies.last().getIntValue("code"));
        assertEquals(2, shadowOf(adapter.getRemoteDevice(OTHER_MAC)).getBluetoothGatts().size());
    }

    @Test
    public void stateListenerTellsDropsFromDisconnects() {
        Replies states = new Replies();
        // The listener is kept alive across calls, and each disconnect adds one boolean.
        ble.onBLEConnectionStateChange(states);
        connect(MAC, new Replies());
        shadowOf(gattOf(adapter, MAC)).notifyDisconnection(MAC);
        // A drop from the peripheral's side reports false.
        assertEquals(false, states.all.get(0));
        assertFalse(ble.isConnected(MAC));

        connect(MAC, new Replies());
        ble.onDisconnect(MAC);
        // A disconnect started by the app reports true.
        assertEquals(true, states.all.get(1));

        connect(MAC, new Replies());
        connect(OTHER_MAC, new Replies());
        // Disconnecting both devices adds one event each, which makes four in all.
        ble.onDisconnectAllDevice();
        assertEquals(4, states.all.size());
        assertFalse(ble.isConnected(MAC) || ble.isConnected(OTHER_MAC));
    }

    @Test
    public void notifyRegistersDeliversAndStops() {
        BluetoothGattCharacteristic ch = connect(MAC, new Replies());
        Replies result = new Replies();
        Replies data = new Replies();
        // result answers the registration once, while data is kept alive for every notification.
        ble.onStartNotify(target(MAC, "FFE0"), result, data);
        assertEquals(200, result.last().getIntValue("code"));
        byte[] value = {1, 2, 3};
        ch.setValue(value);
        // Delivers a change through the app's GATT callback, as the Bluetooth stack would.
        shadowOf(gattOf(adapter, MAC)).getGattCallback().onCharacteristicChanged(gattOf(adapter, MAC), ch, value);
        assertEquals(200, data.last().getIntValue("code"));
        assertArrayEquals(value, data.last().getBytes("value"));

        // Stopping by MAC, service and characteristic removes the listener, so the next change
        // adds no reply.
        assertTrue(BleUtils.onStopNotify(MAC, "FFE0", "FFE1"));
        shadowOf(gattOf(adapter, MAC)).getGattCallback().onCharacteristicChanged(gattOf(adapter, MAC), ch, value);
        assertEquals(1, data.all.size());

        Replies unknown = new Replies();
        // Each of these three cases answers -1: an unconnected MAC, an unknown service and an
        // unknown characteristic.
        ble.onStartNotify(target(OTHER_MAC, "FFE0"), unknown, data);
        assertEquals(-1, unknown.last().getIntValue("code"));
        Replies noService = new Replies();
        ble.onStartNotify(target(MAC, "FFF0"), noService, data);
        assertEquals(-1, noService.last().getIntValue("code"));
        Replies noCharacteristic = new Replies();
        ble.onStartNotify(target(MAC, "FFE0").fluentPut("characteristicId", "FFF1"), noCharacteristic, data);
        assertEquals(-1, noCharacteristic.last().getIntValue("code"));
        // When the shadow GATT refuses notifications, the reply message starts with the
        // registration-failure text.
        shadowOf(gattOf(adapter, MAC)).disallowCharacteristicNotification(ch);
        Replies refused = new Replies();
        ble.onStartNotify(target(MAC, "FFE0"), refused, data);
        assertTrue(refused.last().getString("msg").startsWith("注册通知失败"));
    }

    @Test
    public void writeSendsTheBytesInPackets() {
        connect(MAC, new Replies());
        JSONObject write = target(MAC, "FFE0");
        // 26 bytes of hex; mixed case is accepted.
        write.put("hexString", "0102030405060708090a0b0c0d0e0f101112131415161718AbCd");
        Replies replies = new Replies();
        ble.onWrite(write, replies);
        // A single reply covers the whole write.
        assertEquals(1, replies.all.size());
        assertEquals(200, replies.last().getIntValue("code"));
        // The bytes go out in 20-byte packets, so the last write holds bytes 21 to 26: 0x15 to
        // 0x18, then AB and CD.
        assertArrayEquals(new byte[]{0x15, 0x16, 0x17, 0x18, (byte) 0xab, (byte) 0xcd},
                shadowOf(gattOf(adapter, MAC)).getLatestWrittenBytes());

        Replies unknown = new Replies();
        write.put("mac", OTHER_MAC);
        ble.onWrite(write, unknown);
        // An unconnected MAC answers -2 on a write, where onStartNotify answers -1.
        assertEquals(-2, unknown.last().getIntValue("code"));
        Replies noService = new Replies();
        ble.onWrite(target(MAC, "FFF0").fluentPut("hexString", "01"), noService);
        assertEquals(-1, noService.last().getIntValue("code"));
        Replies noCharacteristic = new Replies();
        ble.onWrite(target(MAC, "FFE0").fluentPut("characteristicId", "FFF1").fluentPut("hexString", "01"), noCharacteristic);
        assertEquals(-1, noCharacteristic.last().getIntValue("code"));
        // Makes the shadow GATT fail the write, so the reply message starts with the write-failure
        // text.
        shadowOf(gattOf(adapter, MAC)).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        Replies failed = new Replies();
        ble.onWrite(target(MAC, "FFE0").fluentPut("hexString", "01"), failed);
        assertTrue(failed.last().getString("msg").startsWith("写入失败"));
    }
}
