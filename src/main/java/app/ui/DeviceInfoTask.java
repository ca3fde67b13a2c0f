/*
 * Writes one line describing a Bluetooth device into the activity's status text and sets its
 * colour; because it touches views, it belongs on the UI thread.
 */
package app.ui;

import app.connect.ConnectCallback;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import top.braroLor.brainlink_hm.MainActivity;

public final class DeviceInfoTask implements Runnable {

    public final ConnectCallback holder;
    public final BlueConnectDevice device;
    public final String prefix;
    public final int color;

    public DeviceInfoTask(ConnectCallback holder, BlueConnectDevice device, String prefix, int color) {
        this.holder = holder;
        this.device = device;
        this.prefix = prefix;
        this.color = color;
    }

    @Override
    public final void run() {
        String name = "";
        String address = "";
        boolean isBleConnect = false;
        // A null device leaves the name and address empty and reports 3.0.
        if (device != null) {
            name = device.getName();
            address = device.getAddress();
            isBleConnect = device.isBleConnect;
        }

        MainActivity activity = holder.activity;
        // For example, prefix "P", name "D", address "A" and a BLE device give "P name: D mac: A
        // blt: 4.0".
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(" name: ");
        sb.append(name);
        sb.append(" mac: ");
        sb.append(address);
        sb.append(" blt: ");
        sb.append(isBleConnect ? "4.0" : "3.0");
        activity.statusText.setText(sb.toString());
        activity.statusText.setTextColor(color);
    }
}
