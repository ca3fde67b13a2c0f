// Part of the BLE library stand-in (see README).
package callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class ScanCallback {
    public abstract void onScanStarted(boolean success);

    // 每收到一次广播调用一次
    public abstract void onScanning(BleDevice device);

    // 扫描超时结束，list 为本次扫描到的设备（每个地址一个）
    public abstract void onScanFinished(List<BleDevice> list);
}
