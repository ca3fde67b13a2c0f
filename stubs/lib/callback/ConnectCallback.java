// Part of the BLE library stand-in (see README).
package callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;

import exception.BleException;

/**
 * Abstract callbacks only; it holds no connection logic.
 */
public abstract class ConnectCallback {
    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    // 已连接并发现服务
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
