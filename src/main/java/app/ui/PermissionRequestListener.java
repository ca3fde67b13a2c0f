/*
 * On any dialog button, asks the system for every permission in the stored list under request code
 * 2. The list is copied into an array only at click time, so changes made to it before the click
 * are included.
 */
package app.ui;

import android.content.DialogInterface;

import compat.PermissionCompat;

import java.util.ArrayList;

import top.braroLor.brainlink_hm.MainActivity;

public final class PermissionRequestListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final ArrayList<String> permissions;

    public PermissionRequestListener(MainActivity activity, ArrayList<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PermissionCompat.requestPermissions(activity, permissions.toArray(new String[0]), 2);
    }
}
