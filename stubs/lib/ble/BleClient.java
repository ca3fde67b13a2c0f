// Part of the BLE library stand-in (see README): connects through Android's BluetoothGatt,
// discovers services, enables notifications, writes in 20-byte packets and keeps the pool of
// connected devices. Every callback runs on the main thread.
package ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import callback.ConnectCallback;
import callback.NotifyCallback;
import callback.ScanCallback;
import callback.WriteCallback;
import exception.BleException;
import scan.DeviceScanner;
import scan.ScanRule;

public class BleClient {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;

    public BluetoothAdapter adapter;
    public ScanRule scanRule = new ScanRule();
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 已连接（服务已发现）的设备，按地址
    private final LinkedHashMap<String, Link> connected = new LinkedHashMap<>();

    public void init(Application application) {
        context = application;
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void scan(ScanCallback callback) {
        DeviceScanner.INSTANCE.scan(adapter, scanRule, callback);
    }

    public boolean isConnected(String mac) {
        return connected.containsKey(mac);
    }

    public List<BleDevice> getAllConnectedDevices() {
        List<BleDevice> devices = new ArrayList<>();
        for (Link link : connected.values()) {
            devices.add(link.device);
        }
        return devices;
    }

    /**
     * There is no Bluetooth-enabled check, connect timeout or retry. A device that never answers
     * gives neither onConnectSuccess nor onConnectFail, whereas FastBle fails the attempt after
     * its connect-over time, 10 s by default.
     */
    public void connect(BleDevice device, ConnectCallback callback) {
        callback.onStartConnect();
        Link link = new Link(device, callback);
        link.gatt = device.mDevice.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Nothing times out here: if the descriptor write never completes, neither onNotifySuccess nor
     * onNotifyFailure comes. FastBle instead fails the operation after its operate timeout, 5 s by
     * default.
     */
    public void notifyCharacteristic(BleDevice device, String service, String characteristic, NotifyCallback callback) {
        Link link = connected.get(device.getMac());
        BluetoothGattCharacteristic ch = link == null ? null : link.find(service, characteristic);
        BluetoothGattDescriptor cccd = ch == null ? null : ch.getDescriptor(CCCD);
        if (cccd == null || !link.gatt.setCharacteristicNotification(ch, true)) {
            callback.onNotifyFailure(new BleException("notify characteristic not available"));
            return;
        }
        link.notifyCallbacks.put(ch.getUuid(), callback);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(cccd)) {
            link.notifyCallbacks.remove(ch.getUuid());
            callback.onNotifyFailure(new BleException("descriptor write failed"));
        }
    }

    public void writeCharacteristic(BleDevice device, String service, String characteristic, byte[] data, WriteCallback callback) {
        Link link = connected.get(device.getMac());
        BluetoothGattCharacteristic ch = link == null ? null : link.find(service, characteristic);
        if (ch == null) {
            callback.onWriteFailure(new BleException("write characteristic not available"));
            return;
        }
        int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
        for (int i = 0; i < total; i++) {
            link.writes.add(new Write(ch, Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE)), i + 1, total, callback));
        }
        if (link.writes.size() == total) link.writeNext();
    }

    public void disconnect(BleDevice device) {
        Link link = connected.get(device.getMac());
        if (link != null) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    public void disconnectAll() {
        for (Link link : new ArrayList<>(connected.values())) {
            disconnect(link.device);
        }
    }

    private static final class Write {
        final BluetoothGattCharacteristic ch;
        final byte[] data;
        final int current, total;
        final WriteCallback callback;

        Write(BluetoothGattCharacteristic ch, byte[] data, int current, int total, WriteCallback callback) {
            this.ch = ch;
            this.data = data;
            this.current = current;
            this.total = total;
            this.callback = callback;
        }
    }

    private final class Link extends BluetoothGattCallback {
        final BleDevice device;
        final ConnectCallback connectCallback;
        final HashMap<UUID, NotifyCallback> notifyCallbacks = new HashMap<>();
        final ArrayDeque<Write> writes = new ArrayDeque<>();
        BluetoothGatt gatt;
        boolean active;

        Link(BleDevice device, ConnectCallback connectCallback) {
            this.device = device;
            this.connectCallback = connectCallback;
        }

        BluetoothGattCharacteristic find(String service, String characteristic) {
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
        }

        void writeNext() {
            Write write = writes.peek();
            if (write == null) return;
            write.ch.setValue(write.data);
            if (!gatt.writeCharacteristic(write.ch)) {
                writes.clear();
                write.callback.onWriteFailure(new BleException("write failed"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.discoverServices()) fail(status);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected.remove(device.getMac()) == null) {
                        fail(status);
                        return;
                    }
                    gatt.close();
                    connectCallback.onDisConnected(active, device, gatt, status);
                }
            });
        }

        private void fail(int status) {
            gatt.close();
            connectCallback.onConnectFail(device, new BleException("connect failed, status " + status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(status);
                    return;
                }
                connected.put(device.getMac(), this);
                connectCallback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                NotifyCallback callback = notifyCallbacks.get(uuid);
                if (callback == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onNotifySuccess();
                } else {
                    notifyCallbacks.remove(uuid);
                    callback.onNotifyFailure(new BleException("descriptor write failed, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue().clone();
            handler.post(() -> {
                NotifyCallback callback = notifyCallbacks.get(ch.getUuid());
                if (callback != null) callback.onCharacteristicChanged(value);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            handler.post(() -> {
                Write write = writes.poll();
                if (write == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writes.clear();
                    write.callback.onWriteFailure(new BleException("write failed, status " + status));
                    return;
                }
                write.callback.onWriteSuccess(write.current, write.total, write.data);
                writeNext();
            });
        }
    }
}
