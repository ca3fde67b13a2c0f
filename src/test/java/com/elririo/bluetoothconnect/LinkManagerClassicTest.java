package com.elririo.bluetoothconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import scan.DeviceScanner;
import standin.Headset;
import state.ScanState;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerClassicTest extends LinkTestBase {
    private static final String MAC = "00:11:22:AA:BB:01";
    /**
     * events takes connection and scan callbacks and data takes data callbacks, so a test can
     * assert one stream without lines from the other.
     */
    private final Recorder events = new Recorder();
    private final Recorder data = new Recorder();

    /**
     * Listeners are set before startScan, so no callback from the first scan phase is missed.
     */
    private LinkManager scanOnce(String whiteList) {
        LinkManager manager = LinkManager.init(app);
        manager.setWhiteList(whiteList);
        manager.setOnConnectListener(events);
        manager.setMultiEEGPowerDataListener(data);
        manager.startScan();
        idleFor(5000); // BLE phase over, classic discovery on
        return manager;
    }

    /**
     * Passing Headset.NAME as the whitelist lets the scan link the discovered headset. Waiting on
     * both the headset side and the success line means the link is up at both ends before a test
     * writes or reads.
     */
    private LinkManager connected(Headset headset) throws InterruptedException {
        LinkManager manager = scanOnce(Headset.NAME);
        waitFor(headset::isLinked);
        waitFor(() -> events.has("success " + MAC));
        return manager;
    }

    @Test
    public void discoveryAfterBlePhaseReportsOnlyWhitelistedNames() {
        // With a whitelist that does not match the headset and no scan callback set, discovery
        // runs but logs nothing.
        new Headset(MAC, false);
        LinkManager manager = scanOnce("Mind Link");
        assertTrue(adapter.isDiscovering());
        idle();
        assertEquals(List.of(), events.log);

        // Setting the scan callback and the matching name, then restarting discovery by hand,
        // makes the headset show up exactly once as a found line.
        manager.setScanCallBack(events);
        manager.setWhiteList(Headset.NAME);
        adapter.startDiscovery();
        idle();
        assertEquals(List.of("found " + MAC), events.log);
        // stopScan ends discovery at once. Advancing 5000 ms afterwards adds no line, not even
        // finish, and no link is made.
        manager.stopScan();
        assertFalse(adapter.isDiscovering());
        idleFor(5000);
        assertEquals(List.of("found " + MAC), events.log);
        assertEquals(0, manager.getConnectSize());
    }

    @Test
    public void scanCountRestartsCycleAndStopScanStopsBle() {
        LinkManager manager = LinkManager.init(app);
        manager.setScanCount(1);
        manager.startScan();
        idleFor(10000); // BLE phase, then classic discovery, whose cut-off restarts the cycle
        assertEquals(ScanState.STATE_SCANNING, DeviceScanner.INSTANCE.scanState);
        manager.stopScan();
        // stopScan puts the shared scanner back to idle straight away, not at the end of the
        // running phase.
        assertEquals(ScanState.STATE_IDLE, DeviceScanner.INSTANCE.scanState);
        idleFor(10000); // a stopped BLE phase leads to no classic discovery
        assertFalse(adapter.isDiscovering());

        // The second round stops during classic discovery rather than the BLE phase, which covers
        // the other point where a stop can land.
        manager.setScanCount(1);
        manager.startScan();
        idleFor(5000); // classic discovery on
        manager.stopScan();
        idleFor(5000); // its cut-off went with the stop, so no cycle restarts
        assertEquals(ScanState.STATE_IDLE, DeviceScanner.INSTANCE.scanState);
    }

    @Test
    public void connectionEventsReachListenerAndLostLinkReturnsDataListener() throws Exception {
        // No headset is placed at this address, so the link attempt fails and reports failed along
        // with a toast.
        String absent = "00:11:22:AA:BB:99";
        LinkManager manager = LinkManager.init(app);
        manager.setOnConnectListener(events);
        manager.connectDevice(new BlueConnectDevice(adapter.getRemoteDevice(absent), 0, null, 1));
        waitFor(() -> events.has("failed " + absent));
        assertEquals("无法连接设备", ShadowToast.getTextOfLatestToast());
        events.log.clear();
        // the failed device has left the queue, so it can be tried again
        manager.connectDevice(new BlueConnectDevice(adapter.getRemoteDevice(absent), 0, null, 1));
        waitFor(() -> events.has("failed " + absent));
        events.log.clear();

        Headset headset = new Headset(MAC, false);
        connected(headset);
        // Once linked, discovery is off, and the log holds only start then success, with no
        // connecting line between them.
        assertFalse(adapter.isDiscovering());
        assertEquals(List.of("start " + MAC, "success " + MAC), events.log);
        headset.drop();
        waitFor(() -> events.has("lost " + MAC));
        assertEquals("设备连接已断开", ShadowToast.getTextOfLatestToast());

        // the first listener went back to the pool, ahead of one added now
        Recorder later = new Recorder();
        manager.setMultiEEGPowerDataListener(later);
        headset = new Headset(MAC, false);
        manager.startScan();
        idleFor(5000);
        waitFor(headset::isLinked);
        // A single raw sample of 7 reaching data, tagged with the MAC, shows the reused listener
        // is bound to the new link.
        headset.sendRaw(7);
        waitFor(() -> data.has("raw " + MAC + " 7"));
        assertEquals(List.of(), later.log);
    }

    @Test
    public void headsetPacketsReachDataListenerWithMac() throws Exception {
        Headset headset = new Headset(MAC, false);
        connected(headset);
        BrainWave wave = new BrainWave();
        wave.att = 66;
        wave.med = 33;
        wave.delta = 70000;
        wave.middleGamma = 1234;
        wave.batteryCapacity = 80;
        wave.temperature = 36.6f;
        wave.heartRate = 75;
        headset.sendRaw(300, -300);
        headset.sendGravity(1, -2, 3);
        headset.sendRR(790, 810);
        headset.sendWave(wave);
        // Five lines are expected: two raw values give two raw lines, and gravity, RR and the wave
        // give one each. Waiting on the count rather than on one line keeps the ordered comparison
        // from running early.
        waitFor(() -> data.log.size() == 5);
        assertEquals(List.of("raw " + MAC + " 300", "raw " + MAC + " -300", "gravity " + MAC + " 1 -2 3",
                "rr " + MAC + " [790, 810] 0",
                "wave " + MAC + " signal 0 att 66 med 33 delta 70000 middleGamma 1234 battery 80 temperature 36.6"), data.log);
    }

    @Test
    public void writesReachHeadsetAsCommandStrings() throws Exception {
        Headset headset = new Headset(MAC, false);
        LinkManager manager = connected(headset);
        // setDataType without an address applies to every link; the call with MAC applies only to
        // that link.
        manager.setDataType(LinkManager.DATATYPE_GYRO | LinkManager.DATATYPE_GRIND);
        manager.setDataType(MAC, LinkManager.DATATYPE_AP);
        manager.writeToDevice(MAC, "B02:1;");
        // Each command is 9 characters sent 5 times, so 45 + 45 + the 6-character write gives the
        // 96 that the wait looks for. The order in received() follows the call order.
        String gyroGrind = "B01:0111;".repeat(5);
        String ap = "B01:1010;".repeat(5);
        waitFor(() -> {
            // received() can throw IOException, so the lambda rethrows it as an AssertionError and
            // the test fails instead of polling on.
            try {
                return headset.received().length() == 96;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(gyroGrind + ap + "B02:1;", headset.received());
    }

    @Test
    public void disconnectCountCloseAndDestroyActOnClassicLink() throws Exception {
        Headset headset = new Headset(MAC, false);
        LinkManager manager = connected(headset);
        // disconnectDevice drops the count at once, so no wait is needed here. The reconnect below
        // must wait because the link comes up on another thread.
        assertEquals(1, manager.getConnectSize());
        manager.disconnectDevice(new BlueConnectDevice(headset.device, 0, null, 1));
        assertEquals(0, manager.getConnectSize());

        // the connected device left the queue, so connecting it again starts at once
        headset = new Headset(MAC, false);
        manager.connectDevice(new BlueConnectDevice(headset.device, 0, null, 1));
        waitFor(() -> manager.getConnectSize() == 1);
        // close brings the count to 0 and onDestroy clears the singleton, which is why release in
        // the base class checks getInstance for null.
        manager.close();
        assertEquals(0, manager.getConnectSize());
        manager.onDestroy();
        assertNull(LinkManager.getInstance());
        idleFor(5000); // the cut-off of the first scan's classic discovery went with close
    }
}
