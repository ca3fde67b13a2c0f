/*
 * Callbacks a scan reports to, both per matched device and once per finished round.
 */
package com.elririo.bluetoothconnect.callback;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface ScanCallBack {
    // 扫描到白名单内的设备
    void onScaningDeviceFound(BlueConnectDevice device);

    // 一轮扫描结束
    void onScanFinish();
}
