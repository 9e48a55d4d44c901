// Stand-in for the FastBle library (com.clj.fastble), which no registry we reach serves: a small
// replacement written from BleUtils and UFastBle, doing the work through Android's Bluetooth API.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One per process: scans, connects and keeps the connected gatts by MAC, and runs notify and
 * write on them.
 */
public class BleManager {

    private static final String TAG = "FastBle";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String TIMEOUT = "Timeout Exception Occurred!";
    private static final BleManager INSTANCE = new BleManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> mConnected = new ConcurrentHashMap<>();
    private Application mContext;
    private BluetoothAdapter mAdapter;
    private boolean mLog = true;
    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();
    private long mConnectOverTime = 10000;
    private int mReConnectCount;
    private long mReConnectInterval = 5000;
    private int mSplitWriteNum = 20;
    private long mOperateTimeout = 5000;
    private Scan mScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        mContext = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (mAdapter != null) {
            mAdapter.enable();
        }
    }

    public void disableBluetooth() {
        if (mAdapter != null) {
            mAdapter.disable();
        }
    }

    public BleManager enableLog(boolean enable) {
        mLog = enable;
        return this;
    }

    private void log(String msg) {
        if (mLog) {
            Log.d(TAG, msg);
        }
    }

    public BleManager setConnectOverTime(long time) {
        mConnectOverTime = time;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        mReConnectCount = count;
        mReConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        mSplitWriteNum = num;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        mOperateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    /** One scan at a time, by the current rule, until its time-out or cancelScan. */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? mAdapter.getBluetoothLeScanner() : null;
        if (scanner == null || mScan != null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = null;
        if (mScanRule.getServiceUuids().length > 0) {
            filters = new ArrayList<>();
            for (UUID uuid : mScanRule.getServiceUuids()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        Scan scan = new Scan(scanner, callback, mScanRule);
        mScan = scan;
        mHandler.postDelayed(scan::finish, mScanRule.getScanTimeOut());
        log("scan started");
        callback.onScanStarted(true);
        scanner.startScan(filters, new ScanSettings.Builder().build(), scan);
    }

    public void cancelScan() {
        if (mScan != null) {
            mScan.finish();
        }
    }

    private class Scan extends ScanCallback {
        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final BleScanRuleConfig rule;
        final Map<String, BleDevice> found = new LinkedHashMap<>();

        Scan(BluetoothLeScanner scanner, BleScanCallback callback, BleScanRuleConfig rule) {
            this.scanner = scanner;
            this.callback = callback;
            this.rule = rule;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mScan != this || !rule.matchesName(result.getDevice().getName())
                    || found.containsKey(result.getDevice().getAddress())) {
                return;
            }
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            found.put(device.getMac(), device);
            callback.onScanning(device);
        }

        void finish() {
            if (mScan != this) {
                return;
            }
            mScan = null;
            scanner.stopScan(this);
            log("scan finished, " + found.size() + " found");
            callback.onScanFinished(new ArrayList<>(found.values()));
        }
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BleDevice device = new BleDevice(mAdapter.getRemoteDevice(mac), 0, null);
        Connection connection = new Connection(device, callback);
        callback.onStartConnect();
        connection.start();
        return connection.gatt;
    }

    private Connection connectionOf(BleDevice device) {
        return device == null ? null : mConnected.get(device.getMac());
    }

    public void disconnect(BleDevice device) {
        Connection connection = connectionOf(device);
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : mConnected.values()) {
            disconnect(connection.device);
        }
    }

    public boolean isConnected(String mac) {
        return mac != null && mConnected.containsKey(mac);
    }

    /**
     * This stub answers from its own map, filled only after services are discovered, so a device
     * still connecting reads as disconnected; FastBle asks the system BluetoothManager for the
     * GATT connection state instead.
     */
    public int getConnectState(BleDevice device) {
        return device != null && isConnected(device.getMac())
                ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        Connection connection = connectionOf(device);
        return connection == null ? null : connection.gatt;
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        // For a device that is not connected this stub fails with the characteristic message,
        // where FastBle reports "This device not connect!".
        Connection connection = connectionOf(device);
        BluetoothGattCharacteristic ch = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
        if (ch == null) {
            callback.onNotifyFailure(new BleException("this characteristic not support notify!"));
            return;
        }
        connection.notifies.put(ch.getUuid(), callback);
        connection.pendingNotifies.put(ch.getUuid(), callback);
        mHandler.postDelayed(() -> {
            if (connection.pendingNotifies.remove(ch.getUuid(), callback)) {
                callback.onNotifyFailure(new BleException(TIMEOUT));
            }
        }, mOperateTimeout);
        if (!connection.setNotification(ch, true) && connection.pendingNotifies.remove(ch.getUuid(), callback)) {
            connection.notifies.remove(ch.getUuid());
            callback.onNotifyFailure(new BleException("gatt setCharacteristicNotification fail"));
        }
    }

    public boolean stopNotify(BleDevice device, String serviceUuid, String characteristicUuid) {
        Connection connection = connectionOf(device);
        BluetoothGattCharacteristic ch = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
        if (ch == null) {
            return false;
        }
        connection.notifies.remove(ch.getUuid());
        return connection.setNotification(ch, false);
    }

    /** Writes data in packets of at most the split length, one after the other's answer. */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        // As in notify, a device that is not connected fails here with the characteristic message
        // rather than FastBle's "This device not connect!".
        Connection connection = connectionOf(device);
        BluetoothGattCharacteristic ch = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException("the data to be written is empty"));
        } else if (ch == null) {
            callback.onWriteFailure(new BleException("this characteristic not support write!"));
        } else {
            List<byte[]> packets = new ArrayList<>();
            for (int i = 0; i < data.length; i += mSplitWriteNum) {
                packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + mSplitWriteNum)));
            }
            connection.writePacket(new Write(ch, packets, callback));
        }
    }

    private static class Write {
        final BluetoothGattCharacteristic ch;
        final List<byte[]> packets;
        final BleWriteCallback callback;
        int sent;

        Write(BluetoothGattCharacteristic ch, List<byte[]> packets, BleWriteCallback callback) {
            this.ch = ch;
            this.packets = packets;
            this.callback = callback;
        }
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new ConcurrentHashMap<>();
        final Map<UUID, BleNotifyCallback> pendingNotifies = new ConcurrentHashMap<>();
        BluetoothGatt gatt;
        int triesLeft = mReConnectCount;
        int attempt;
        boolean connecting;
        boolean connected;
        boolean active;
        Write write;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void start() {
            int thisAttempt = ++attempt;
            connecting = true;
            mHandler.postDelayed(() -> {
                if (connecting && attempt == thisAttempt) {
                    fail(TIMEOUT);
                }
            }, mConnectOverTime);
            log("connect " + device.getMac() + ", attempt " + thisAttempt);
            gatt = device.getDevice().connectGatt(mContext, mScanRule.isAutoConnect(), this);
        }

        void fail(String reason) {
            connecting = false;
            gatt.disconnect();
            gatt.close();
            if (triesLeft-- > 0) {
                mHandler.postDelayed(this::start, mReConnectInterval);
            } else {
                callback.onConnectFail(device, new BleException(reason));
            }
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        boolean setNotification(BluetoothGattCharacteristic ch, boolean enable) {
            BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
            if (!gatt.setCharacteristicNotification(ch, enable) || descriptor == null) {
                return false;
            }
            boolean indicate = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }

        void writePacket(Write w) {
            int packet = w.sent;
            write = w;
            w.ch.setValue(w.packets.get(packet));
            mHandler.postDelayed(() -> failWrite(w, packet, TIMEOUT), mOperateTimeout);
            if (!gatt.writeCharacteristic(w.ch)) {
                failWrite(w, packet, "gatt writeCharacteristic fail");
            }
        }

        void failWrite(Write w, int packet, String reason) {
            if (write == w && w.sent == packet) {
                write = null;
                w.callback.onWriteFailure(new BleException(reason));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != this.gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    fail("discover services fail");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    connected = false;
                    mConnected.remove(device.getMac());
                    gatt.close();
                    callback.onDisConnected(active, device, gatt, status);
                } else if (connecting) {
                    fail("Gatt Exception Occurred! status " + status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != this.gatt || !connecting) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("discover services fail, status " + status);
                return;
            }
            connecting = false;
            connected = true;
            mConnected.put(device.getMac(), this);
            callback.onConnectSuccess(device, gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = pendingNotifies.remove(descriptor.getCharacteristic().getUuid());
            if (notify == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notify.onNotifySuccess();
            } else {
                notifies.remove(descriptor.getCharacteristic().getUuid());
                notify.onNotifyFailure(new BleException("gatt writeDescriptor fail, status " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            BleNotifyCallback notify = notifies.get(ch.getUuid());
            if (notify != null) {
                notify.onCharacteristicChanged(ch.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            Write w = write;
            if (w == null || w.ch != ch) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failWrite(w, w.sent, "gatt writeCharacteristic fail, status " + status);
                return;
            }
            byte[] packet = w.packets.get(w.sent++);
            w.callback.onWriteSuccess(w.sent, w.packets.size(), packet);
            if (w.sent < w.packets.size()) {
                writePacket(w);
            } else {
                write = null;
            }
        }
    }
}
