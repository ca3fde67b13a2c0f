// Part of the BLE library stand-in (see README).
package callback;

import exception.BleException;

public abstract class WriteCallback {
    // current 从 1 起，total 为分包数
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
