/*
 * Shows the headset SDK's connection events in MainActivity, as a coloured status prefix for the
 * device and a connect-button mode. Each device event posts two tasks to the UI thread, device
 * info first and button update second. Start, connecting and success set mode 2. Failure and loss
 * set mode 0. onError sets mode 1.
 */
package app.connect;

import android.graphics.Color;

import app.ui.DeviceInfoTask;
import app.ui.UiUpdateTask;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;
import com.elririo.bluetoothconnect.classic.listener.OnConnectListener;

import top.braroLor.brainlink_hm.MainActivity;

/**
 * Turns each connection event into the status line and the connect button, on the UI thread.
 */
public final class ConnectCallback implements OnConnectListener {

    public final MainActivity activity;

    public ConnectCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Both tasks are posted one after the other from the same thread, so the UI thread runs the
     * device text before the button change. Each task is handed this callback along with its
     * values.
     */
    private void show(BlueConnectDevice device, String prefix, int color, int buttonMode) {
        activity.runOnUiThread(new DeviceInfoTask(this, device, prefix, color));
        activity.runOnUiThread(new UiUpdateTask(this, buttonMode));
    }

    @Override
    public void onConnectStart(BlueConnectDevice device) {
        show(device, "开始连接", Color.BLUE, 2);
    }

    @Override
    public void onConnectting(BlueConnectDevice device) {
        show(device, "正在连接", Color.BLUE, 2);
    }

    @Override
    public void onConnectSuccess(BlueConnectDevice device) {
        show(device, "连接成功", Color.rgb(0, 150, 0), 2);
    }

    @Override
    public void onConnectFailed(BlueConnectDevice device) {
        show(device, "连接失败", Color.RED, 0);
    }

    @Override
    public void onConnectionLost(BlueConnectDevice device) {
        show(device, "连接断开", Color.RED, 0);
    }

    @Override
    public void onError(Exception e) {
        // An Exception carries no device, so only the button task is posted, with mode 1, which no
        // device event uses.
        activity.runOnUiThread(new UiUpdateTask(this, 1));
    }
}
