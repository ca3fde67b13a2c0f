/*
 * Wraps a shared BLE client singleton so callers can scan, connect, subscribe and write to
 * devices, reporting progress through each device's LinkManager.BluetoothWrapper. connect stores
 * the wrapper in map and starts a connection. On success, notifyDevice subscribes to the command
 * read characteristic, and the notification callbacks look the wrapper up again by MAC to report
 * success, failure and incoming bytes. A receiver registered in the constructor marks every stored
 * wrapper lost when the adapter turns off. destroy unregisters that receiver and clears
 * bleManager, so it must be the last call on an instance.
 */
package com.elririo.bluetoothconnect.services;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.ble.utils.UUIDUtils;
import com.elririo.bluetoothconnect.classic.listener.OnReceiveBytesListener;
import com.clj.fastble.data.BleDevice;

import ble.BleClientHolder;
import ble.BleClient;

import callback.ConnectCallback;
import callback.NotifyCallback;
import callback.ScanCallback;
import callback.WriteCallback;

import state.ScanState;

import exception.BleException;

import scan.DeviceScanner;
import scan.ScanRule;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class LowBluetoothChatService {

    public OnReceiveBytesListener bytesListener;
    private Context mContext;
    private Handler mHandler;
    private BleClient bleManager;
    private int mState;
    private int mNewState;
    /**
     * Wrappers keyed by device address. Entries are added by connect and never removed here, so
     * the adapter-off receiver and the notification callbacks still see devices that have
     * disconnected.
     */
    private HashMap<String, LinkManager.BluetoothWrapper> map = new HashMap<>();
    private BleDevice currentDevice;

    public LowBluetoothChatService(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        // The client is a process-wide singleton, so every instance of this service shares its
        // connections, scan rule and adapter.
        this.bleManager = BleClientHolder.INSTANCE;
        // Initialisation runs only once per process, and when adapter is already set the given
        // context is not used for it. An Application context is used directly, an Activity
        // contributes its Application, and any other Context leads to no init call.
        if (bleManager.adapter == null) {
            if (Application.class.isInstance(mContext)) {
                bleManager.init((Application) mContext);
            } else if (Activity.class.isInstance(mContext)) {
                bleManager.init(((Activity) mContext).getApplication());
            }
        }
        mState = 0;
        mNewState = 0;
        // Must be balanced by destroy, which unregisters this receiver.
        mContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Only STATE_OFF is acted on, and turning on or transitional states fall through.
                // Wrappers are told first, then the client drops its connections.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        for (LinkManager.BluetoothWrapper deviceWrapper : map.values()) {
                            deviceWrapper.connectLost();
                        }
                        bleManager.disconnectAll();
                        break;
                }
            }
        }
    };


    /**
     * 开始设备扫描
     *
     * @param second
     */
    public void scan(int second, ScanCallback callback) {
        // A new rule replaces the singleton's scanRule on each call, and second is copied
        // unchanged into timeOut.
        ScanRule rule=new ScanRule();
        rule.timeOut = second;
        bleManager.scanRule = rule;
        bleManager.scan(callback);
    }

    /**
     * 有新的设备加入
     *
     * @param deviceWrapper
     */
    public void connect(final LinkManager.BluetoothWrapper deviceWrapper) {
        // An already-connected MAC returns before the wrapper is stored, so the map keeps whatever
        // wrapper was registered earlier for it.
        if (bleManager.isConnected(deviceWrapper.getMac()))
            return;
        map.put(deviceWrapper.getDevice().getAddress(), deviceWrapper);
        ConnectCallback callback=new ConnectCallback() {
            @Override
            public void onStartConnect() {
                deviceWrapper.connectStart();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                deviceWrapper.connectFailed();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // A GATT connection alone is reported as connecting; connectSuccess waits until
                // notifyDevice has subscribed.
                deviceWrapper.connecting();
                notifyDevice(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                deviceWrapper.connectLost();
            }
        };
        // The BleDevice is rebuilt from the adapter's remote device for the MAC, with 0, null and
        // 0L passed for the remaining constructor arguments.
        BluetoothDevice remoteDevice = bleManager.adapter.getRemoteDevice(deviceWrapper.getMac());
        bleManager.connect(new BleDevice(remoteDevice, 0, null, 0L), callback);
    }


    /**
     * 开启设备的服务，监听设备
     *
     * @param device
     */
    private void notifyDevice(final BleDevice device) {
        // Subscribes to CMD_READ_CHARACTERISTIC under CMD_SERVICE, and each changed value is
        // handed to the wrapper with its full length.
        bleManager.notifyCharacteristic(
                device,
                UUIDUtils.CMD_SERVICE.toString(),
                UUIDUtils.CMD_READ_CHARACTERISTIC.toString(),
                new NotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        map.get(device.getMac()).connectSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        map.get(device.getMac()).connectFailed();
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        map.get(device.getMac()).onReceivedBytes(data, data.length);
                    }
                });
    }

    /**
     * 断开连接，清除消息通道
     */
    public void stop() {
        bleManager.disconnectAll();
    }

    /**
     * 断开所有连接设备
     */
    public void disconnectAllDevice() {
        bleManager.disconnectAll();
    }

    /**
     * 取消扫描
     */
    public void cancelScan() {
        DeviceScanner.INSTANCE.stopScan();
    }

    /**
     * 清除所有的资源
     */
    public void destroy() {
        stop();
        mContext.unregisterReceiver(receiver);
        bleManager = null;
    }

    /**
     * 获取连接状态
     *
     * @return
     */
    public synchronized int getmState() {
        return mState;
    }

    /**
     * 发送消息
     *
     * @param mac
     * @param msg
     */
    public void writeToDeviceWithValue(String mac, String msg) {
        // Writes go only to MACs that are registered through connect and also in the client's
        // connected list; otherwise nothing is sent. msg is encoded with the platform default
        // charset, and write success or failure is not reported.
        if (map.get(mac) == null) return;
        for (BleDevice device : bleManager.getAllConnectedDevices()) {
            if (Objects.equals(device.getMac(), mac)) {
                bleManager.writeCharacteristic(
                        device,
                        UUIDUtils.CMD_SERVICE.toString(),
                        UUIDUtils.CMD_WRITE_CHARACTERISTIC.toString(),
                        msg.getBytes(),
                        new WriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
                // Stops at the first connected device with this MAC, so at most one write is
                // issued.
                break;
            }
        }
    }

    private synchronized void updateUserInterfaceTitle() {
        mNewState = mState;
        // Give the new state to the Handler so the UI Activity can update
        Message msg = mHandler.obtainMessage(1, mNewState, -1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("device_target", currentDevice.getDevice());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public ScanState getScanState() {
        return DeviceScanner.INSTANCE.scanState;
    }

    /**
     * 获取所有已连接的设备
     *
     * @return
     */
    public List<BleDevice> getAllConnectedDevice() {
        return bleManager.getAllConnectedDevices();
    }

    /**
     * 断开连接的设备
     *
     * @param mac
     */
    public void disconnectDevice(String mac) {
        // Unlike the write path there is no break, so every connected entry with this MAC is
        // disconnected.
        for (BleDevice device : bleManager.getAllConnectedDevices()) {
            if (device.getMac().equals(mac))
                bleManager.disconnect(device);
        }
    }

    public int getConnectedCount() {
        return bleManager.getAllConnectedDevices().size();
    }

    public boolean isConnected(BluetoothDevice device) {
        // A null device counts as not connected rather than throwing.
        if (device == null) return false;
        return bleManager.isConnected(device.getAddress());
    }
}
