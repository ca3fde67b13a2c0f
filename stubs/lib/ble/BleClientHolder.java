// Part of the BLE library stand-in (see README): the process-wide client.
package ble;

public final class BleClientHolder {
    public static final BleClient INSTANCE = new BleClient();
}
