/*
 * Runs when the location settings screen returns. The result object is ignored, and only the
 * current GPS state decides what happens. With GPS on, it creates the activity's LinkManager on
 * first use and then starts the permission check and scan. With GPS off, it shows a short toast.
 */
package app.ui;

import android.content.Context;
import android.location.LocationManager;
import android.widget.Toast;

import androidx.activity.result.a_2;

import com.elririo.bluetoothconnect.LinkManager;

import top.braroLor.brainlink_hm.MainActivity;

public final class ActivityResultListener implements a_2 {

    public final MainActivity activity;

    public ActivityResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(Object result) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Only the first return with GPS on builds the manager, limited to whitelisted device
            // names and one connection; later returns reuse it unchanged.
            if (activity.linkManager == null) {
                activity.linkManager = LinkManager.init(activity);
                activity.linkManager.setWhiteList("BrainLink_Pro");
                activity.linkManager.setMaxConnectSize(1);
                activity.linkManager.setDebug(true);
            }
            // GPS is on now: set the callbacks and start scanning
            activity.requestPermissionsAndScan();
            return;
        }
        Toast.makeText(activity, "\u8bf7\u624b\u52a8\u5f00\u542fGPS\u670d\u52a1", Toast.LENGTH_SHORT).show();
    }
}
