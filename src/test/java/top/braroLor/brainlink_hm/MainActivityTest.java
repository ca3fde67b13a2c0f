/*
 * Exercises MainActivity under Robolectric in four areas. The first is the permission and GPS
 * dialogs that gate creating linkManager. The second is the status line and reconnect button
 * driven by connection callbacks. The third is the detail and HRV text and the BCI_DATA broadcasts
 * built from headset data, and the last is the foreground service started when the activity leaves
 * the screen. ready() grants every permission and turns GPS on before building, so tests that
 * start from it skip both dialogs and begin scanning. Dialogs are read and clicked through the
 * latest one ShadowAlertDialog recorded.
 */
package top.braroLor.brainlink_hm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;

import com.elririo.bluetoothconnect.LinkManager;
import com.elririo.bluetoothconnect.LinkTestBase;
import com.elririo.bluetoothconnect.bean.BrainWave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.BrainWaveReceiver;
import standin.Headset;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends LinkTestBase {
    /**
     * ALL is what ready() grants. RUNTIME is the subset the activity requests at run time on the
     * default SDK, as asserted below.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private static final String[] RUNTIME = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private static final String MAC = "C4:64:E3:00:00:01";

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the work the button posts runs before the next assertion.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private ActivityController<MainActivity> ready() {
        shadowOf(app).grantPermissions(ALL);
        gps(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    @Test
    public void permissionDialogListsMissingKindsAndAsksWithCode2() {
        // GPS is on and nothing is granted, so only the permission dialog appears, naming both the
        // location and the Bluetooth kinds.
        gps(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog shadow = shadowOf(dialog());
        assertEquals("必备权限", shadow.getTitle());
        assertEquals("为了正常使用脑波设备，请授予以下权限：\n• 位置权限（用于蓝牙设备发现）\n• 蓝牙权限（用于连接脑波设备）", shadow.getMessage());
        assertFalse(shadow.isCancelable());
        // The positive button requests RUNTIME with request code 2; BLUETOOTH and BLUETOOTH_ADMIN
        // are not among the requested permissions.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(RUNTIME, request.requestedPermissions);

        shadowOf(app).grantPermissions(RUNTIME);
        // new int[4] is four zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported granted. The grant on the line above makes the activity's own
        // checks agree.
        activity.onRequestPermissionsResult(2, RUNTIME, new int[4]);
        assertNotNull(activity.linkManager);

        // before Android 12 the legacy Bluetooth permissions stand in for scan and connect
        shadowOf(app).denyPermissions(ALL);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // SDK_INT is a static field, so it is restored in finally. The build further down needs
        // the real SDK again, where BLUETOOTH_SCAN is required.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotNull(activity.linkManager);

        // Denying only BLUETOOTH_SCAN leaves location granted, so the dialog lists just the
        // Bluetooth kind, and its negative button finishes the activity.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("为了正常使用脑波设备，请授予以下权限：\n• 蓝牙权限（用于连接脑波设备）", shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsDialogOpensSettingsForResultAndScansOnReturn() {
        // With all permissions granted and GPS off, the location dialog appears instead of the
        // permission one.
        new Headset(MAC, true);
        shadowOf(app).grantPermissions(ALL);
        gps(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("位置服务", shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());
        // The result code is not what decides the outcome. A cancelled return with GPS still off
        // gives a toast and no linkManager, while the same cancelled result with GPS on, below,
        // creates it.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("请手动开启GPS服务", ShadowToast.getTextOfLatestToast());
        assertNull(activity.linkManager);

        click(DialogInterface.BUTTON_POSITIVE);
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        gps(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The manager allows one connection at most, and the headset in range is linked once the
        // looper runs.
        assertEquals(1, activity.linkManager.getMaxConnectSize());
        idle();
        assertEquals(1, activity.linkManager.getConnectSize());

        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionEventsDriveStatusLineAndButtonReruns() throws Exception {
        Headset headset = new Headset(MAC, true);
        MainActivity activity = ready().get();
        assertEquals("正在努力为您连接头带设备……", ShadowToast.getTextOfLatestToast());
        // By the time ready() returns, the headset is linked. The status shows the name, the MAC
        // and the Bluetooth version in green, and the reconnect button is hidden.
        assertEquals("连接成功 name: BrainLink_Pro mac: " + MAC + " blt: 4.0", activity.statusText.getText().toString());
        assertEquals(Color.rgb(0, 150, 0), activity.statusText.getCurrentTextColor());
        assertEquals(View.GONE, activity.connectButton.getVisibility());

        headset.drop();
        idle();
        assertEquals("连接断开 name: BrainLink_Pro mac: " + MAC + " blt: 4.0", activity.statusText.getText().toString());
        assertEquals(Color.RED, activity.statusText.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.connectButton.getVisibility());
        // After a drop the status turns red and the button returns. onError then replaces the
        // whole line with the error text and no device details.
        activity.connectCallback.onError(new Exception());
        idle();
        assertEquals("连接错误", activity.statusText.getText().toString());

        new Headset(MAC, true);
        // stopScan first so the button starts a fresh scan; the click alone then links the new
        // headset and hides the button again.
        activity.linkManager.stopScan();
        activity.connectButton.performClick();
        idle();
        assertEquals(1, activity.linkManager.getConnectSize());
        assertEquals(View.GONE, activity.connectButton.getVisibility());
    }

    /**
     * Takes one extra from each BCI_DATA intent in send order, with null where an intent lacks it,
     * so the lists line up intent by intent.
     */
    private List<String> broadcasts(String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("top.braroLor.brainlink_hm.BCI_DATA")) values.add(intent.getStringExtra(extra));
        }
        return values;
    }

    @Test
    public void headsetDataFillsScreenAndBroadcastsToPermissionHolders() throws Exception {
        Headset headset = new Headset(MAC, true);
        List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("top.braroLor.brainlink_hm.BCI_DATA"), Context.RECEIVER_EXPORTED);
        MainActivity activity = ready().get();
        BrainWave wave = new BrainWave();
        wave.heartRate = 75;
        wave.att = 60;
        wave.delta = 1000;
        wave.temperature = 36.5f;
        // The RR intervals produce the HRV text and the wave produces the detail text. Two
        // BCI_DATA intents follow, and the second one carries bci_data but no hrv_data.
        headset.sendRR(800, 810);
        headset.sendWave(wave);
        idle();
        assertEquals("- 心率变异性hrv 800,810", activity.tipText.getText().toString());
        String detail = activity.detailText.getText().toString();
        assertTrue(detail, detail.contains("* 专注度 60（") && detail.contains("- δ波 1000\n") && detail.contains("- 额温 36.5℃\n")
                && detail.contains("- 心率 75（") && detail.contains("- 连接状态 0（已连接且佩戴正确）"));
        List<String> bci = broadcasts("bci_data");
        assertEquals(2, bci.size());
        // bci_data is comma-separated: attention 60 first, delta 1000 fourth, then temperature
        // 36.5 and heart rate 75 further on, with unset fields as 0.
        assertTrue(bci.get(1), bci.get(1).startsWith("60,0,0,1000,0,0,0,0,0,0,0,36.5,75,0,"));
        assertEquals(Arrays.asList("800,810", null), broadcasts("hrv_data"));
        // The receiver lacks BrainWaveReceiver.BCI_PERMISSION, so it gets neither intent. Once the
        // permission is granted, the next wave reaches it exactly once.
        assertEquals(List.of(), heard); // a receiver without the permission gets none

        shadowOf(app).grantPermissions(BrainWaveReceiver.BCI_PERMISSION);
        headset.sendWave(wave);
        idle();
        assertEquals(1, heard.size());
    }

    @Test
    public void receiverSubstitutesHeartRateAndBroadcastsOnlyGoodSignal() {
        // No permissions are granted here, so the receiver is built by hand and its callbacks are
        // called directly, with no link.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrainWave wave = new BrainWave();
        activity.multiEegListener = new app.ui.BrainWaveReceiver(activity);
        activity.multiEegListener.onBrainWavedata(MAC, wave);
        // A wave with heart rate 0 shows a rate between 72 and 80 in its place. The HRV text is
        // 60000 / rate, for example 800 at rate 75, and this first wave sends two intents.
        String hr = activity.detailText.getText().toString().replaceAll("(?s).*- 心率 (\\d+).*", "$1");
        int rate = Integer.parseInt(hr);
        assertTrue(hr, rate >= 72 && rate <= 80);
        assertEquals("- 心率变异性hrv " + (int) (60000.0 / rate), activity.tipText.getText().toString());
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());

        // Signals 200 and 50 are shown with their status texts but add no broadcast. onRR with an
        // empty list adds none either, so the count stays 2.
        wave.signal = 200;
        activity.multiEegListener.onBrainWavedata(MAC, wave);
        assertTrue(activity.detailText.getText().toString().contains("- 连接状态 200（已连接但貌似未佩戴）"));
        wave.signal = 50;
        wave.heartRate = 70;
        activity.multiEegListener.onBrainWavedata(MAC, wave);
        assertTrue(activity.detailText.getText().toString().contains("- 连接状态 50（已连接但佩戴接触不良）"));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        activity.multiEegListener.onRR(MAC, new ArrayList<Integer>(), 70);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void leavingStartsForegroundServiceAndDestroyStopsItAndLink() {
        new Headset(MAC, true);
        ActivityController<MainActivity> controller = ready();
        // Pausing twice starts the service only once, and resuming stops it.
        controller.pause();
        controller.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DataBroadcastService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        controller.resume();
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        LinkManager manager = controller.get().linkManager;
        // Destroy clears linkManager, drops the link to zero and stops the service once more.
        controller.pause().stop().destroy();
        idle();
        assertNull(controller.get().linkManager);
        assertEquals(0, manager.getConnectSize());
        assertNotNull(shadowOf(app).getNextStoppedService());

        // Built on its own, the service goes to the foreground on create, on the low-importance
        // BrainLink_Channel, and onDestroy takes it out of the foreground.
        DataBroadcastService service = Robolectric.buildService(DataBroadcastService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("BrainLink_Channel", notification.getChannelId());
        // The id is compared as a literal; the next line checks that it names the ic_notification
        // resource in this build.
        assertEquals(2131558400, notification.getSmallIcon().getResId());
        assertEquals("ic_notification", app.getResources().getResourceEntryName(2131558400)); // the id the code names is the icon
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("BrainLink_Channel").getImportance());
        service.onDestroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
