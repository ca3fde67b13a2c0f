/*
 * Wraps one Bluetooth device together with its signal strength, its advertising bytes, a type code
 * and connection flags, and can travel through a Parcel. Identity comes only from the wrapped
 * BluetoothDevice: equals and hashCode delegate to it, so a wrapper can be matched against another
 * wrapper or against the raw device. Only the device, rssi, scanRecord and isBleConnect are
 * written to the parcel, so type and isConnecting come back with their defaults after a copy.
 */
package com.elririo.bluetoothconnect.classic.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BlueConnectDevice implements Parcelable {
    /**
     * Taken from the constructor argument or from device.getType(). It is not parcelled, so a copy
     * rebuilt from a Parcel has 0 here.
     */
    public int type;

    public boolean isConnecting = false;

    /**
     * 设备
     */
    public BluetoothDevice device;

    /**
     * 周围信号强度
     */
    public int rssi;

    /**
     * 广播包
     */
    public byte[] scanRecord;

    public boolean isBleConnect;

    /**
     * The device must be non-null, because its type is read at once. The signal strength is set to
     * 0 and there is no scan record.
     */
    public BlueConnectDevice(BluetoothDevice device) {
        this(device, 0, null, device.getType());
    }

    public BlueConnectDevice(BluetoothDevice device, int rssi, byte[] scanRecord, int type) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.type = type;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    public BlueConnectDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        scanRecord = in.createByteArray();
        // The flag travels as one byte: 1 for true, 0 for false.
        isBleConnect = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(device, i);
        parcel.writeInt(rssi);
        parcel.writeByteArray(scanRecord);
        parcel.writeByte((byte) (isBleConnect ? 1 : 0));
    }

    public static final Creator<BlueConnectDevice> CREATOR = new Creator<BlueConnectDevice>() {
        @Override
        public BlueConnectDevice createFromParcel(Parcel in) {
            return new BlueConnectDevice(in);
        }

        @Override
        public BlueConnectDevice[] newArray(int size) {
            return new BlueConnectDevice[size];
        }
    };

    public String getAddress() {
        if (device != null)
            return device.getAddress();
        // Returns an empty string rather than null when no device is wrapped.
        return "";
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getDeviceType(){
        return device.getType();
    }

    public String getName() {
        String name = device.getName();
        // A null or empty device name is shown as the literal text "NULL".
        if (TextUtils.isEmpty(name)) {
            return "NULL";
        }
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Matches another wrapper of the same device, or the device itself.
     */
    @Override
    public boolean equals(Object obj) {
        // A wrapper without a device is never equal to anything, not even to itself.
        if (device == null) {
            return false;
        }
        // Unwrapping first lets one wrapper match another wrapper of the same device, or the plain
        // BluetoothDevice itself.
        if (obj instanceof BlueConnectDevice) {
            obj = ((BlueConnectDevice) obj).device;
        }
        return device.equals(obj);
    }

    @Override
    public int hashCode() {
        // Uses the device's own hash, so it agrees with equals for both wrappers and raw devices.
        return device == null ? 0 : device.hashCode();
    }

    @Override
    public String toString() {
        // The text starts with ", mac = ", followed by the address.
        String info = "";
        info += ", mac = " + device.getAddress();
        return info;
    }
}
