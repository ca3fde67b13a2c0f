// Part of the BLE library stand-in (see README): one BLE scan at a time on Android's
// BluetoothLeScanner, ended by the rule's time-out.
package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import callback.ScanCallback;
import state.ScanState;

/**
 * Of ScanRule only timeOut is read, so no device filter applies; the time-out runs on the main
 * looper, found keeps each MAC's latest record in first-seen order, and stopScan ends a scan
 * without onScanFinished.
 */
public final class DeviceScanner {
    public static final DeviceScanner INSTANCE = new DeviceScanner();

    public ScanState scanState = ScanState.STATE_IDLE;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, BleDevice> found = new LinkedHashMap<>();
    private BluetoothLeScanner scanner;
    private ScanCallback callback;

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record, result.getTimestampNanos());
            found.put(device.getMac(), device);
            callback.onScanning(device);
        }
    };

    private final Runnable timeOut = () -> {
        ScanCallback done = callback;
        stopScan();
        done.onScanFinished(new ArrayList<>(found.values()));
    };

    public synchronized void scan(BluetoothAdapter adapter, ScanRule rule, ScanCallback scanCallback) {
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanState == ScanState.STATE_SCANNING || leScanner == null) {
            scanCallback.onScanStarted(false);
            return;
        }
        scanner = leScanner;
        callback = scanCallback;
        found.clear();
        scanState = ScanState.STATE_SCANNING;
        scanCallback.onScanStarted(true);
        scanner.startScan(leCallback);
        handler.postDelayed(timeOut, rule.timeOut);
    }

    // 取消扫描，不回调 onScanFinished
    public synchronized void stopScan() {
        if (scanState != ScanState.STATE_SCANNING) return;
        handler.removeCallbacks(timeOut);
        scanState = ScanState.STATE_IDLE;
        scanner.stopScan(leCallback);
    }
}
