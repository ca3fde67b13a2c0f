/*
 * Runs the app once and prints what appears, with no assertions. The setup is done before
 * MainActivity is built, so it starts straight into scanning. Each loop step moves the main looper
 * on one second. When the headset is linked, that step sends one set of readings and idles so the
 * views update before they are printed. The broadcast receiver prints each intent as it arrives.
 */
package top.braroLor.brainlink_hm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.elririo.bluetoothconnect.bean.BrainWave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.ui.BrainWaveReceiver;
import standin.Headset;

/**
 * The start (README): MainActivity as a user runs it, with Bluetooth and GPS on, the permissions
 * granted and a BLE headset in range that sends a reading each second. Prints the screen and each
 * BCI_DATA broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // GPS is switched on too, because MainActivity shows a location dialog and does not scan
        // while the GPS provider is off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                BrainWaveReceiver.BCI_PERMISSION); // the receiver below holds it, as a consumer app would
        Headset headset = new Headset("C4:64:E3:E8:11:22", true);
        // Registered before the activity starts, so broadcasts from the first readings are caught;
        // newer API levels need the exported flag for context-registered receivers.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("BCI_DATA broadcast: bci_data=" + intent.getStringExtra("bci_data")
                        + " hrv_data=" + intent.getStringExtra("hrv_data"));
            }
        }, new IntentFilter("top.braroLor.brainlink_hm.BCI_DATA"), Context.RECEIVER_EXPORTED);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (int second = 1; second <= 4; second++) {
            // One second per step, so scan timers and callbacks due within it run before the link
            // check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (headset.isLinked()) {
                BrainWave w = new BrainWave();
                // Values follow the loop counter so each printout differs. At second 2 this gives
                // heart rate 72, attention 50, meditation 50, ap 2, temperature 36.6 and delta
                // 200000, with RR intervals 830 and 845.
                w.heartRate = 70 + second;
                w.att = 40 + 5 * second;
                w.med = 60 - 5 * second;
                w.ap = second % 5;
                w.batteryCapacity = 90;
                w.hardwareversion = 3;
                w.temperature = 36.4f + second / 10f;
                w.delta = 100000 * second;
                w.theta = 50000;
                w.lowAlpha = 20000;
                w.highAlpha = 18000;
                w.lowBeta = 12000;
                w.highBeta = 9000;
                w.lowGamma = 4000;
                w.middleGamma = 2000;
                headset.sendRaw(120, -35);
                headset.sendRR(850 - second * 10, 845);
                headset.sendWave(w);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("--- second " + second + " ---");
            // The colour prints as eight hex digits including alpha, for example FF009600 for the
            // rgb(0, 150, 0) status green.
            System.out.println("status: " + activity.statusText.getText()
                    + String.format(" (colour #%08X)", activity.statusText.getCurrentTextColor()));
            System.out.println("connect button shown: " + (activity.connectButton.getVisibility() == View.VISIBLE));
            System.out.println("HRV: " + activity.tipText.getText());
            System.out.println("detail:\n" + activity.detailText.getText());
        }
    }
}
