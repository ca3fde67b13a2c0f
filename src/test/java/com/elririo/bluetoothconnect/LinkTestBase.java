/*
 * Shared Robolectric fixture for the SDK tests. Before each test it switches the default Bluetooth
 * adapter on. After each test it destroys the LinkManager singleton, stops the shared
 * DeviceScanner, clears the BLE client adapter and empties the in-range headset set. These are
 * static, process-wide objects, so without this teardown one test's scan or link would carry into
 * the next. idle and idleFor run the main looper's due and delayed work, while waitFor covers work
 * done on other threads.
 */
package com.elririo.bluetoothconnect;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.callback.ScanCallBack;
import com.elririo.bluetoothconnect.callback.WhiteListCallBack;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import ble.BleClientHolder;
import scan.DeviceScanner;
import standin.HeadsetShadows;

/** Bluetooth on for each test; the process-wide SDK state is released after it. */
public abstract class LinkTestBase {
    protected Application app;
    protected BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // setEnabled on the shadow makes the adapter report on without the enable flow, so scans
        // can start at once.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void release() {
        // onDestroy runs first and idle next, so any main-looper work it posts runs before the
        // scanner and BLE holder are reset below.
        if (LinkManager.getInstance() != null) LinkManager.getInstance().onDestroy();
        idle();
        DeviceScanner.INSTANCE.stopScan();
        BleClientHolder.INSTANCE.adapter = null;
        HeadsetShadows.IN_RANGE.clear();
    }

    /**
     * Runs only work already due on the main looper. Delayed work, such as a 5000 ms phase timer,
     * stays queued until idleFor moves the clock past it.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // For the classic link's own threads.
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5000 ms of wall time, and fails on timeout instead of
        // returning. Between polls it idles the main looper so work handed over from other threads
        // can run. The final idle runs callbacks posted after the condition turned true.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /** Writes every callback it gets to log as one line. */
    public static class Recorder implements OnConnectListener, EEGPowerDataListener, ScanCallBack, WhiteListCallBack {
        /**
         * Synchronized because callbacks arrive on link threads while the test thread reads the
         * list.
         */
        public final List<String> log = Collections.synchronizedList(new ArrayList<>());

        /**
         * Matches whole lines only, so a test must build the line in the same format the callback
         * below writes.
         */
        public boolean has(String line) {
            return log.contains(line);
        }

        @Override public void onConnectStart(BlueConnectDevice d) { log.add("start " + d.getAddress()); }
        @Override public void onConnectting(BlueConnectDevice d) { log.add("connecting " + d.getAddress()); }
        @Override public void onConnectSuccess(BlueConnectDevice d) { log.add("success " + d.getAddress()); }
        @Override public void onConnectFailed(BlueConnectDevice d) { log.add("failed " + d.getAddress()); }
        @Override public void onConnectionLost(BlueConnectDevice d) { log.add("lost " + d.getAddress()); }
        /**
         * The two onError overloads come from different interfaces. The Exception one is for
         * connection errors and the code-and-message one is for whitelist fetches, and they log
         * with distinct prefixes.
         */
        @Override public void onError(Exception e) { log.add("error " + e.getMessage()); }
        @Override public void onScaningDeviceFound(BlueConnectDevice d) { log.add("found " + d.getAddress()); }
        @Override public void onScanFinish() { log.add("finish"); }
        @Override public void onSucces(String names) { log.add("whitelist " + names); }
        @Override public void onError(String code, String msg) { log.add("whitelist error " + code + " " + msg); }
        @Override public void onRawData(String mac, int raw) { log.add("raw " + mac + " " + raw); }
        @Override public void onRR(String mac, ArrayList<Integer> rr, int hr) { log.add("rr " + mac + " " + rr + " " + hr); }

        @Override
        public void onGravity(String mac, Gravity g) {
            log.add("gravity " + mac + " " + g.X + " " + g.Y + " " + g.Z);
        }

        @Override
        public void onBrainWavedata(String mac, BrainWave w) {
            log.add("wave " + mac + " signal " + w.signal + " att " + w.att + " med " + w.med + " delta " + w.delta
                    + " middleGamma " + w.middleGamma + " battery " + w.batteryCapacity + " temperature " + w.temperature);
        }
    }
}
