// Stand-in for com.clj.fastble.BleManager (FastBle, not served by any registry), on Android's
// BluetoothGatt: one connection per device (connected once its services are discovered), MTU
// requests, and writes to a characteristic split into packets, each waiting for the device's
// acknowledgement when asked. Callbacks run on the thread that Android (or the caller) uses.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final long WRITE_TIMEOUT_SECONDS = 5;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Context context;
    private int splitWriteNum = 20;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        return bleDevice.getDevice().connectGatt(context, false, connection);
    }

    public void setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
    }

    /**
     * The mtu goes straight to requestMtu, while FastBle itself rejects values above 512 or below
     * 23 through onSetMTUFailure without asking the device.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection == null || !connection.connected) {
            callback.onSetMTUFailure(new BleException("设备未连接"));
            return;
        }
        connection.mtuCallback = callback;
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuCallback = null;
            callback.onSetMTUFailure(new BleException("设置MTU失败"));
        }
    }

    /**
     * Writes on the calling thread: packets of the split size (or the whole data), the interval
     * apart; each one is reported as (current, total, packet), current counting from 1.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattService service = connection == null || !connection.connected ? null : connection.gatt.getService(UUID.fromString(uuid_service));
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(UUID.fromString(uuid_write));
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("未找到可写入的特征"));
            return;
        }
        // There is no null check on data, so a null array throws here, where FastBle reports it
        // through onWriteFailure instead.
        int size = split ? splitWriteNum : Math.max(data.length, 1);
        int total = (data.length + size - 1) / size;
        try {
            for (int i = 0; i < total; i++) {
                if (i > 0) {
                    // This sleep blocks the caller between packets, whereas FastBle's own write
                    // returns at once and sends split packets from a thread of its own.
                    Thread.sleep(intervalBetweenTwoPackage);
                }
                byte[] packet = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
                connection.writes.clear();
                characteristic.setValue(packet);
                if (!connection.gatt.writeCharacteristic(characteristic) || sendNextWhenLastSuccess
                        && !Integer.valueOf(BluetoothGatt.GATT_SUCCESS).equals(connection.writes.poll(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS))) {
                    callback.onWriteFailure(new BleException("写入失败"));
                    return;
                }
                callback.onWriteSuccess(i + 1, total, packet);
            }
        } catch (InterruptedException e) {
            callback.onWriteFailure(new BleException("写入中断"));
        }
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection == null ? null : connection.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection != null && connection.connected;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null && connection.gatt != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    private class Connection extends BluetoothGattCallback {
        private final BleDevice bleDevice;
        private final BleGattCallback callback;
        private final BlockingQueue<Integer> writes = new LinkedBlockingQueue<>();
        private volatile BluetoothGatt gatt;
        private volatile boolean connected;
        private volatile boolean activeDisconnect;
        private volatile BleMtuChangedCallback mtuCallback;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                connections.remove(bleDevice.getMac(), this);
                if (connected) {
                    connected = false;
                    callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                } else {
                    callback.onConnectFail(bleDevice, new BleException("连接失败"));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            connected = true;
            callback.onConnectSuccess(bleDevice, gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback mtuCallback = this.mtuCallback;
            this.mtuCallback = null;
            if (mtuCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtuCallback.onMtuChanged(mtu);
            } else {
                mtuCallback.onSetMTUFailure(new BleException("设置MTU失败"));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writes.offer(status);
        }
    }
}
