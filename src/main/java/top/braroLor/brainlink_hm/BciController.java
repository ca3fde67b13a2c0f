/*
 * Keeps one process-wide controller around the LinkManager Bluetooth SDK and tracks SDK readiness,
 * the connected and leftover device, and the scan flags. onAppReady reads the stored paired device
 * and calls directConnectPaired. onServiceIdle does the same, but only when the SDK is ready,
 * nothing is connected and no paired scan is running. directConnectPaired rebuilds the SDK if a
 * leftover device exists, installs a PairedScanCallback for the target address, starts a scan and
 * arms a 6-second timeout. finishPairingScan splits the gathered scan results into the stored
 * paired device and the others. Every listener notification goes through runOnMain, and reinitSdk
 * calls registerListeners to attach SdkCallback and EegDataListener to each new LinkManager.
 */
package top.braroLor.brainlink_hm;

import store.PairedDeviceStore;

import bci.ListenerStateTask;
import bci.ScanResultTask;
import bci.ScanTimerTask;
import bci.ToastTask;
import bci.MessageTask;
import bci.PairedScanCallback;
import bci.EegDataListener;
import bci.BciListener;
import bci.PairedDevice;
import bci.SdkCallback;

import util.DeviceComparator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BciController {

    private static final String TAG = "BciController";

    /**
     * Volatile so the double-checked locking in getInstance never sees a partly built controller.
     */
    public static volatile BciController instance;

    public Context appContext;
    public LinkManager linkManager;

    public PairedDeviceStore pairedStore;

    /**
     * When true, dispatchToast only logs, but state, device and HRV events still reach listeners.
     */
    public volatile boolean silentStartup = false;

    /**
     * Copy-on-write lets listeners be added or removed while the dispatch loops iterate, without
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<BciListener> listeners = new CopyOnWriteArrayList<>();

    public BlueConnectDevice connectedDevice;

    /**
     * When set, the next directConnectPaired disconnects it and rebuilds the SDK before scanning.
     */
    public BlueConnectDevice residualDevice = null;

    public final AtomicBoolean sdkReady = new AtomicBoolean(false);

    /**
     * Set while the paired-device scan from directConnectPaired runs, and onServiceIdle does
     * nothing while it is true.
     */
    public final AtomicBoolean pairingScanning = new AtomicBoolean(false);

    public boolean scanStarted = false;

    /**
     * stopPairingScan and finishPairingScan return at once when this is false, so their stop work
     * runs once per pairing scan.
     */
    public boolean pairingActive = false;

    /**
     * finishPairingScan reads the values of this map and then clears it.
     */
    public final HashMap scannedDevices = new HashMap<>();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both stopPairingScan and finishPairingScan cancel this task.
     */
    public final ScanTimerTask stopScanTask = new ScanTimerTask(this, 0);

    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Rescheduled 6000 ms after each successful scan start in directConnectPaired.
     */
    public final ScanTimerTask scanTimeoutTask = new ScanTimerTask(this, 1);
    /**
     * On the main thread the runnable finishes before this returns, but from another thread it is
     * only queued, so callers cannot rely on it having run.
     */
    public static void runOnMain(Runnable r) {
        Handler h = new Handler(Looper.getMainLooper());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();               // ✅ 在主线程就直接执行（同步）
        } else {
            h.post(r);             // ✅ 在后台线程就 post
        }
    }
    /**
     * With name "BrainLink_Pro" and suffix "X" this gives "BrainLink_Pro - X", and a null device
     * or name gives " - X".
     */
    public static String deviceLabel(BlueConnectDevice d, String suffix) {
        String name = (d != null && d.getName() != null) ? d.getName() : "";
        return name + " - " + suffix;
    }
    public static void dispatchDeviceEvent(BciController controller, String msg, BlueConnectDevice device, int state) {
        for (BciListener l : controller.listeners) {
            runOnMain(new ListenerStateTask(l, msg, device, state));
        }
    }
    // 把 HRV 数据转发给监听器,并以广播形式发出
    public static void dispatchHrv(BciController controller, String hrv) {
        // Null or empty HRV is dropped silently, with no listener message and no broadcast.
        if (hrv == null || hrv.isEmpty()) return;
        String msg = "- 心率变异性hrv ".concat(hrv);
        for (BciListener l : controller.listeners) {
            runOnMain(new MessageTask(l, msg, 2));
        }
        Intent intent = new Intent("top.braroLor.brainlink_hm.BCI_DATA");
        intent.putExtra("hrv_data", hrv);
        Context ctx = controller.appContext;
        if (ctx != null) {
            // Only receivers holding this permission get the broadcast, and a send failure is
            // swallowed after listeners were already notified.
            try { ctx.sendBroadcast(intent, "top.braroLor.brainlink_hm.permission.BCI_DATA"); } catch (Exception ignored) {}
        }
    }
    public static BciController getInstance() {
        if (instance == null) {
            synchronized (BciController.class) {
                if (instance == null) {
                    instance = new BciController();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so two rebuilds cannot interleave. The new manager is limited to
     * "BrainLink_Pro" devices and one connection. If listener registration fails it returns false
     * but keeps the new linkManager.
     */
    public final synchronized boolean reinitSdk() {
        if (appContext == null) {
            Log.w(TAG, "reinitSdk: appContext 为空");
            return false;
        }
        if (linkManager != null) {
            try {
                Log.d(TAG, "reinitSdk: 销毁旧 LinkManager");
                linkManager.onDestroy();
            } catch (Exception e) {
                Log.w(TAG, "reinitSdk: onDestroy 异常", e);
            }
            // Nulled even when onDestroy threw, so a failed init below leaves no stale manager
            // behind.
            linkManager = null;
        }
        try {
            Log.d(TAG, "reinitSdk: 创建新 LinkManager");
            linkManager = LinkManager.init(appContext);
            if (linkManager == null) {
                Log.w(TAG, "reinitSdk: LinkManager.init 返回 null");
                return false;
            }
            linkManager.setWhiteList("BrainLink_Pro");
            linkManager.setMaxConnectSize(1);
            linkManager.setDebug(true);
        } catch (Exception e) {
            Log.w(TAG, "reinitSdk: 创建 LinkManager 异常", e);
            linkManager = null;
            return false;
        }
        try {
            registerListeners();
            Log.d(TAG, "reinitSdk: 监听器已重新注册");
        } catch (Exception e) {
            Log.w(TAG, "reinitSdk: 注册监听器异常", e);
            return false;
        }
        return true;
    }

    public final synchronized void directConnectPaired(PairedDevice mac, String from) {
        // sdkReady is never set in this class, so something else must set it before any connect
        // attempt gets past here.
        if (linkManager == null || !sdkReady.get()) {
            Log.w(TAG, "directConnectPaired: SDK 未就绪");
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            dispatchToast(0, "蓝牙未开启,请先开启蓝牙");
            // State 1 with a reason tells listeners the attempt ended, and they get a copy rather
            // than the stored object.
            dispatchState(mac.copy(), 1, "蓝牙未开启");
            return;
        }

        BluetoothDevice bd;
        try {
            // getRemoteDevice rejects malformed addresses, and that path shows only a toast with
            // no state event.
            bd = adapter.getRemoteDevice(mac.address);
        } catch (Exception e) {
            Log.w(TAG, "构造 BluetoothDevice 失败", e);
            dispatchToast(0, "设备地址无效");
            return;
        }

        BlueConnectDevice device = new BlueConnectDevice(bd);
        // A stored type of 0 or below falls back to 2.
        device.type = mac.type > 0 ? mac.type : 2;

        // Uppercased so the scan callback can compare it to found addresses without regard to
        // case.
        final String targetAddr = mac.address.toUpperCase(Locale.ROOT);

        if (residualDevice != null) {
            Log.d(TAG, "directConnectPaired[" + from + "]: 检测到残留设备,执行 SDK 状态机重置");
            try { linkManager.disconnectDevice(residualDevice); } catch (Exception e) { Log.w(TAG, "清理残留设备失败", e); }
            residualDevice = null;
            if (!reinitSdk()) {
                Log.w(TAG, "directConnectPaired[" + from + "]: SDK 状态机重置失败");
                dispatchToast(0, "蓝牙初始化失败,请重试");
                return;
            }
        }
        pairingScanning.set(true);
        scanStarted = true;
        // A one-element array gives the callback a flag it can change, since Java lambdas and
        // inner objects cannot reassign captured locals.
        final boolean[] done = {false};
        // This replaces the SdkCallback that registerListeners installed, until registerListeners
        // runs again.
        linkManager.scanCallBack = new PairedScanCallback(this, done, targetAddr, from, mac, device);

        try {
            linkManager.startScan();
            Log.d(TAG, "directConnectPaired[" + from + "]: 静默扫描已启动,目标="
                    + mac.address);
        } catch (Exception e) {
            Log.w(TAG, "directConnectPaired[" + from + "]: 扫描启动失败", e);
            // Roll both scan flags back so onServiceIdle can try again later.
            scanStarted = false;
            pairingScanning.set(false);
            dispatchState(mac.copy(), 1, "扫描失败,请重试");
            dispatchToast(0, "扫描失败:" + e.getMessage());
            return;
        }

        // Removing before posting keeps a single pending timeout, measured from the latest scan
        // start.
        timeoutHandler.removeCallbacks(scanTimeoutTask);
        timeoutHandler.postDelayed(scanTimeoutTask, 6000);
    }

    public final void setSilentStartup(boolean silent) {
        this.silentStartup = silent;
        Log.d(TAG, "setSilentStartup: " + silent);
    }

    public final void dispatchToast(int level, String msg) {
        if (silentStartup) {
            Log.d(TAG, "dispatchToast[silent]: " + msg);
            return;
        }
        for (BciListener l : listeners) {
            runOnMain(new ToastTask(l, msg, level));
        }
    }

    /**
     * Fallback entry point that starts a silent reconnect only when the SDK is ready, nothing is
     * connected and no paired scan is running.
     */
    public final synchronized void onServiceIdle() {
        if (!sdkReady.get()) return;
        if (connectedDevice != null) return;
        if (pairingScanning.get()) return;
        Log.d(TAG, "Service 兜底:检测到 idle,触发 onAppReady 走静默直连");
        onAppReady();
    }

    public final synchronized void onAppReady() {
        if (pairedStore == null) {
            Log.w(TAG, "onAppReady: pairedStore 未注入");
            return;
        }
        PairedDevice mac = pairedStore.getPairedDevice();
        if (mac == null) {
            Log.d(TAG, "onAppReady: 无配对设备,等待用户主动点设备扫描");
            // A null device with state 0 tells listeners there is no pairing.
            dispatchState(null, 0, "未配对");
            return;
        }
        Log.d(TAG, "onAppReady: 有配对设备 " + mac.address + ",静默直连");
        dispatchState(mac.copy(), 1, "正在连接我的头带...");
        directConnectPaired(mac, "auto");
    }

    public final void dispatchState(PairedDevice mac, int state, String msg) {
        for (BciListener l : listeners) {
            runOnMain(new ListenerStateTask(l, mac, state, msg));
        }
    }

    /**
     * Unlike finishPairingScan, this reports nothing and leaves scannedDevices as it is.
     */
    public final synchronized void stopPairingScan() {
        if (!pairingActive) return;
        pairingActive = false;
        pairingScanning.set(false);
        mainHandler.removeCallbacks(stopScanTask);
        if (linkManager != null) {
            try { linkManager.stopScan(); } catch (Exception ignored) {}
        }
        Log.d(TAG, "配对扫描已停止");
    }

    public final void finishPairingScan() {
        if (!pairingActive) return;
        pairingActive = false;
        mainHandler.removeCallbacks(stopScanTask);
        pairingScanning.set(false);
        if (linkManager != null) {
            try { linkManager.stopScan(); } catch (Exception ignored) {}
        }

        ArrayList<BlueConnectDevice> sorted = new ArrayList<>(scannedDevices.values());
        // Sorted before the split, so both result lists keep DeviceComparator(1) order.
        sorted.sort(new DeviceComparator(1));

        ArrayList<BlueConnectDevice> paired = new ArrayList<>();
        ArrayList<BlueConnectDevice> others = new ArrayList<>();
        PairedDevice mac = pairedStore != null ? pairedStore.getPairedDevice() : null;  // 只关心主配对设备
        // Without a stored pairing every scanned device goes to others.
        String pairedAddr = (mac != null) ? mac.address.toUpperCase(Locale.ROOT) : null;
        for (BlueConnectDevice d : sorted) {
            if (pairedAddr != null && d.getAddress() != null
                    && pairedAddr.equals(d.getAddress().toUpperCase(Locale.ROOT))) {
                paired.add(d);
            } else {
                others.add(d);
            }
        }
        Log.d(TAG, "配对扫描完成:已配对 " + paired.size() + " 个,其他 " + others.size() + " 个");
        for (BciListener l : listeners) {
            // Every listener gets the same two list objects.
            runOnMain(new ScanResultTask(l, paired, others, 0));
        }
        // The result lists are separate copies, so clearing the map here does not empty what
        // listeners receive.
        scannedDevices.clear();
    }

    /**
     * Each setter has its own try so one failure does not stop the next. The plain SdkCallback
     * scan callback set last replaces any PairedScanCallback.
     */
    public final void registerListeners() {
        if (linkManager == null) return;

        SdkCallback baseConn = new SdkCallback(this);
        try { linkManager.setOnConnectListener(baseConn); } catch (Exception ignored) {}

        EegDataListener baseListener = new EegDataListener(this);
        try { linkManager.setMultiEEGPowerDataListener(baseListener); } catch (Exception ignored) {}

        linkManager.scanCallBack = new SdkCallback(this);
    }

}
