/*
 * Robolectric tests of LinkManager's BLE path, run against Headset objects that answer GATT calls.
 * Each test gets its manager from a helper that sets the Headset name as the whitelist, a link
 * limit, and the Recorder as connect listener. Tests call idle or idleFor between steps and check
 * the event strings the Recorders logged. They cover whitelist filtering and scan-callback
 * reporting, one-at-a-time connects across two devices, loss when the adapter turns off, retry of
 * a failed connect, and writing, disconnecting and closing.
 */
package com.elririo.bluetoothconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.Set;

import scan.DeviceScanner;
import standin.Headset;
import state.ScanState;

@RunWith(RobolectricTestRunner.class)
public class LinkManagerBleTest extends LinkTestBase {
    private static final String MAC_A = "C4:64:E3:00:00:0A";
    private static final String MAC_B = "C4:64:E3:00:00:0B";
    /**
     * Logs connect events as strings such as "start " followed by the MAC; tests compare or search
     * this log.
     */
    private final Recorder events = new Recorder();

    /**
     * maxConnectSize caps how many links the manager may hold. Tests that need another whitelist
     * override the one set here.
     */
    private LinkManager manager(int maxConnectSize) {
        LinkManager manager = LinkManager.init(app);
        manager.setWhiteList(Headset.NAME);
        manager.setMaxConnectSize(maxConnectSize);
        manager.setOnConnectListener(events);
        return manager;
    }

    /**
     * Returns whichever of the two test MACs was not passed in, so with two headsets it names the
     * device that was not taken first.
     */
    private static String other(String mac) {
        return mac.equals(MAC_A) ? MAC_B : MAC_A;
    }

    @Test
    public void blePhaseConnectsUnderMaxOrReportsWhitelistedNames() {
        new Headset(MAC_A, true);
        new Headset(MAC_B, true);
        LinkManager manager = manager(1);
        // Under a whitelist name neither headset carries, a scan must log nothing at all.
        manager.setWhiteList("Mind Link");
        manager.startScan();
        idle();
        assertEquals(List.of(), events.log);
        manager.stopScan();

        manager.setWhiteList(Headset.NAME);
        manager.setScanCallBack(events);
        manager.startScan();
        manager.startScan(); // while scanning: nothing
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // A single active LE scan shows that the second startScan did not start another one.
        assertEquals(1, scanner.getActiveScans().size());
        idle();
        // Compared as sets, because the two devices may be found in either order. A zero link
        // count then shows that a scan callback makes the manager report devices instead of
        // connecting to them.
        assertEquals(Set.of("found " + MAC_A, "found " + MAC_B), Set.copyOf(events.log));
        assertEquals(0, manager.getConnectSize());
        idleFor(5000); // classic discovery now
        manager.startScan();
        assertEquals(ScanState.STATE_IDLE, DeviceScanner.INSTANCE.scanState);
        manager.stopScan();

        // Without a scan callback the manager connects, and it must stop at the limit of 1 even
        // though two headsets answer.
        manager.setScanCallBack(null);
        manager.startScan();
        idle();
        assertEquals(1, manager.getConnectSize());
    }

    @Test
    public void bleLinkReportsSuccessAfterNotifyQueuesNextAndFeedsPooledListeners() throws Exception {
        Headset a = new Headset(MAC_A, true);
        Headset b = new Headset(MAC_B, true);
        LinkManager manager = manager(2);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Both listeners go into a pool. Each link takes one, so the first link's raw data reaches
        // first and the second link's reaches only second.
        manager.setMultiEEGPowerDataListener(first);
        manager.setMultiEEGPowerDataListener(second);
        manager.startScan();
        // The first start event is logged inside startScan itself. Dropping the six-character
        // "start " prefix leaves the MAC that was taken first.
        String one = events.log.get(0).substring(6);
        String two = other(one);
        assertEquals(List.of("start " + one), events.log);
        idle();
        // The second device's start comes only after the first device's success, so connects run
        // one after another.
        assertEquals(List.of("start " + one, "connecting " + one, "success " + one,
                "start " + two, "connecting " + two, "success " + two), events.log);
        a.sendRaw(5);
        b.sendRaw(6);
        idle();
        assertEquals("raw " + one + " " + (one.equals(MAC_A) ? 5 : 6), first.log.get(0));
        assertEquals(List.of("raw " + two + " " + (two.equals(MAC_A) ? 5 : 6)), second.log);

        // the adapter turns off: both links are lost and their listeners go back to the pool
        events.log.clear();
        shadowOf(adapter).setEnabled(false);
        // The adapter is disabled and the STATE_OFF broadcast is sent, and both links must then be
        // reported lost with a link count of zero.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(events.has("lost " + MAC_A) && events.has("lost " + MAC_B));
        assertEquals(0, manager.getConnectSize());
        shadowOf(adapter).setEnabled(true);
        manager.stopScan();
        manager.startScan();
        idle();
        a.sendRaw(7);
        b.sendRaw(8);
        idle();
        // Four raw entries are expected in total: the two from before plus one from each headset
        // after reconnecting. This shows the listeners freed on loss were handed out again.
        assertEquals(4, first.log.size() + second.log.size());
    }

    @Test
    public void queueRetriesFailedHeadAndStartsNextDeviceOnce() throws Exception {
        String silent = "C4:64:E3:00:00:0C";
        ShadowBluetoothDevice shadow = Shadow.extract(new Headset(silent, true).device);
        // This headset never answers a GATT connect, so its first attempt stays at "start".
        shadow.setGattConnectionInterceptor(gatt -> { }); // it never answers the connect
        LinkManager manager = manager(3);
        manager.startScan();
        idle();
        assertEquals(List.of("start " + silent), events.log);
        // Status 133 with DISCONNECTED must fail the attempt, and the same device must be started
        // again straight away.
        shadow.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("start " + silent, "failed " + silent, "start " + silent), events.log);

        Headset a = new Headset(MAC_A, true);
        Headset b = new Headset(MAC_B, true);
        manager.stopScan();
        manager.setScanCallBack(events);
        // With a scan callback set, the scan only reports a and b, so they are connected by hand
        // through connectDevice below.
        manager.startScan();
        idle();
        manager.connectDevice(new BlueConnectDevice(a.device, 0, null, 2));
        manager.connectDevice(new BlueConnectDevice(b.device, 0, null, 2));
        idle();
        assertEquals(2, manager.getConnectSize());
        // b, queued behind a, was not queued again, so the queue is free for the next device
        b.drop();
        idle();
        // After b drops, connecting it again must bring the count back to two links.
        manager.connectDevice(new BlueConnectDevice(b.device, 0, null, 2));
        idle();
        assertEquals(2, manager.getConnectSize());
    }

    @Test
    public void writeDisconnectCountAndCloseActOnBleLink() throws Exception {
        Headset a = new Headset(MAC_A, true);
        LinkManager manager = manager(1);
        manager.startScan();
        idle();
        assertEquals(1, manager.getConnectSize());
        // The two data-type flags are combined with a bitwise or.
        manager.setDataType(LinkManager.DATATYPE_GYRO | LinkManager.DATATYPE_GRIND);
        manager.writeToDevice(MAC_A, "B02:1;");
        idle();
        // The headset must receive, in order, the command "B01:0111;" five times followed by the
        // written text.
        assertEquals("B01:0111;".repeat(5) + "B02:1;", a.received());

        // disconnectDevice must report the link lost through the connect listener and bring the
        // count to zero.
        manager.disconnectDevice(new BlueConnectDevice(a.device, 0, null, 2));
        idle();
        assertTrue(events.has("lost " + MAC_A));
        assertEquals(0, manager.getConnectSize());

        manager.stopScan();
        manager.startScan();
        idle();
        assertEquals(1, manager.getConnectSize());
        // After a fresh scan restores the link, close must also bring the count back to zero.
        manager.close();
        idle();
        assertEquals(0, manager.getConnectSize());
    }
}
