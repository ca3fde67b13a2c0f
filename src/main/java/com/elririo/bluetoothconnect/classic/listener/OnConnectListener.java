/*
 * Connection lifecycle callbacks. Five of them pass the BlueConnectDevice concerned; onError
 * passes only the Exception, with no device.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface OnConnectListener {
    void onConnectStart(BlueConnectDevice device);

    void onConnectting(BlueConnectDevice device);

    void onConnectSuccess(BlueConnectDevice device);

    void onConnectFailed(BlueConnectDevice device);

    void onConnectionLost(BlueConnectDevice device);

    void onError(Exception e);
}
