// Part of the BLE library stand-in (see README): a device seen by a scan or connected to.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    public BluetoothDevice mDevice;
    public byte[] mScanRecord;
    public int mRssi;
    public long mTimestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mTimestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }
}
