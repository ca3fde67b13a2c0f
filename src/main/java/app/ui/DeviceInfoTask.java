package app.ui;

import android.widget.TextView;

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
        ConnectCallback holder = this.holder;
        BlueConnectDevice device = this.device;
        String name = "";
        String address = "";
        boolean isBleConnect = false;
        if (device != null) {
            holder.getClass();
            name = device.getName();
            address = device.getAddress();
            isBleConnect = device.isBleConnect;
        }

        MainActivity activity = (MainActivity) holder.activity;
        TextView statusView = activity.statusText;
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        sb.append(" name: ");
        sb.append(name);
        sb.append(" mac: ");
        sb.append(address);
        sb.append(" blt: ");
        sb.append(isBleConnect ? "4.0" : "3.0");
        statusView.setText(sb.toString());
        activity.statusText.setTextColor(color);
    }
}
