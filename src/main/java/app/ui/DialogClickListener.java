/*
 * Handles a dialog button by action code and ignores which button was pressed. Code 1 opens the
 * system location settings screen through a freshly registered result launcher whose callback is
 * ActivityResultListener. Every other code finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.E_2;

import top.braroLor.brainlink_hm.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                activity.finish();
                return;

            case 1:
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                // Register a result launcher for the location settings screen and launch it. The
                // activity is already started here, so the launcher is registered without a lifecycle owner.
                E_2 contract = new E_2(2);
                ActivityResultListener callback = new ActivityResultListener(activity);
                // getAndIncrement gives each registration a different key; for example, a counter
                // of 3 yields "activity_rq#3", and the next click gets "activity_rq#4".
                String key = "activity_rq#" + activity.j.getAndIncrement();
                androidx.activity.result.b_2 launcher = activity.k.c(key, contract, callback);
                androidx.activity.result.f registry = launcher.e;
                String launcherKey = launcher.c;
                Integer requestCode = registry.b.get(launcherKey);
                E_2 launcherContract = launcher.d;
                // If no request code is stored under the launcher's key, the launch is refused
                // with an exception.
                if (requestCode == null) {
                    throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract "
                            + launcherContract + " and input " + intent
                            + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
                // The key is recorded in registry.d before the launch and removed again if
                // registry.b throws, so a failed launch leaves no entry behind; the exception is
                // then rethrown.
                registry.d.add(launcherKey);
                try {
                    registry.b(requestCode, launcherContract, intent);
                    return;
                } catch (Exception e) {
                    registry.d.remove(launcherKey);
                    throw e;
                }

            // Any action other than 0 or 1 also just finishes the activity.
            default:
                activity.finish();
        }
    }
}
