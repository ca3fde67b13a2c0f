/*
 * Starts a service the way the running Android version requires, checking the SDK level on every
 * call.
 */
package compat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ServiceLauncher {

    // 启动服务，Android 8.0 起须以前台服务方式启动
    public static void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon after it starts, or the
            // system treats it as an error.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
