package com.elririo.bluetoothconnect.ble.utils;

import android.util.Log;

/**
 * SDK log switch. LinkManager.setDebug sets IS_DEBUG for every instance.
 */
public class LogUtil {

    public static boolean IS_DEBUG = false;

    public static void e(String tag, String msg) {
        if (IS_DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IS_DEBUG) {
            Log.i(tag, msg);
        }
    }
}
