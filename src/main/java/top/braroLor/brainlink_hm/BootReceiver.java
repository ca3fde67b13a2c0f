/*
 * Starts DataBroadcastService through ServiceLauncher after a device boot, including the locked
 * boot before first unlock, or after this app's package is replaced; it ignores a null intent, a
 * null action and any other action.
 */
package top.braroLor.brainlink_hm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import compat.ServiceLauncher;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) return;
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                Log.d("BootReceiver", "系统事件 " + action + ",启动 DataBroadcastService");
                try {
                    Intent svc = new Intent(context, DataBroadcastService.class);
                    // A start failure is only logged, so the receiver always returns normally.
                    ServiceLauncher.start(context, svc);
                } catch (Exception e) {
                    Log.w("BootReceiver", "启动服务失败", e);
                }
                break;
            default:
                break;
        }
    }
}
