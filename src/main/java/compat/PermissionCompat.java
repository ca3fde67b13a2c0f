/*
 * Passes a permission request straight to Activity.requestPermissions, which exists only from API
 * level 23.
 */
package compat;

import android.app.Activity;

public final class PermissionCompat {

    // 申请权限，结果回到 activity.onRequestPermissionsResult
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
