/*
 * Robolectric tests for app parts that run without a headset: the boot receiver, the Bluetooth
 * adapter and permission helper, the Unity host activity, the click listener's four cases, and a
 * few small utilities. Most tests drive a real object and then check what the framework shadows
 * recorded, such as started services, requested permissions, adapter state or log lines. The
 * extras test changes a global map and clears it in a finally block, so other tests see it
 * unchanged.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elririo.bluetoothconnect.ble.utils.BluetoothUtil;
import com.elririo.bluetoothconnect.unity.UnityToAndroidActivity;
import com.google.android.material.datepicker.v_2;
import com.google.android.material.textfield.c;
import com.google.android.material.textfield.i_2;
import com.google.android.material.textfield.u_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import R.FragmentException;
import androidx.fragment.app.r_2;
import app.extras.ExtrasBundle;
import app.extras.ExtrasDefaults;
import app.random.RandomHolder;
import app.random.impl.ThreadLocalRandomProvider;
import app.text.StringsKt;
import app.ui.ViewClickListener;
import top.braroLor.brainlink_hm.BootReceiver;
import top.braroLor.brainlink_hm.DataBroadcastService;

@RunWith(RobolectricTestRunner.class)
public class AppPiecesTest {
    /**
     * Robolectric's Application, whose shadow records started services and granted permissions
     * during a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootReceiverStartsServiceOnlyForItsThreeActions() {
        BootReceiver receiver = new BootReceiver();
        // getNextStartedService takes the oldest recorded start off a queue, so each loop pass
        // checks exactly the start caused by that action.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            receiver.onReceive(app, new Intent(action));
            assertEquals(DataBroadcastService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        receiver.onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        // A null intent must not throw. Together with ACTION_TIME_CHANGED, it must leave the
        // started-service queue empty.
        receiver.onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bluetoothUtilSwitchesAdapterAndAsksForLocation() {
        // The shadow adapter lets openBluetooth and closeBluetooth flip isEnabled without
        // hardware.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothUtil.openBluetooth(app);
        assertTrue(adapter.isEnabled());
        BluetoothUtil.closeBluetooth(app);
        assertFalse(adapter.isEnabled());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without location permission, applyLimits must ask for coarse and fine location together,
        // with request code 0.
        BluetoothUtil.applyLimits(activity);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granting coarse location alone must be enough to skip the request. A fresh activity is
        // built so the request recorded earlier cannot show up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothUtil.applyLimits(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void unityActivityPassesLifecycleFocusMemoryAndInputToPlayer() {
        // The log is cleared so that only UnityPlayer lines from this test are compared.
        ShadowLog.clear();
        ActivityController<UnityToAndroidActivity> controller = Robolectric.buildActivity(UnityToAndroidActivity.class).setup();
        UnityToAndroidActivity activity = controller.get();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key));
        // This constructor makes an ACTION_MULTIPLE event carrying the characters "ab". It must
        // give the second injectEvent line, after the one from onKeyDown.
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        activity.onWindowFocusChanged(true);
        // Three memory calls are made, but only two lowMemory lines are expected, so one of them
        // must reach the player without logging lowMemory.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        activity.onConfigurationChanged(new Configuration());
        // setup must produce start and resume. Pausing, stopping and destroying must log pause,
        // stop and quit, in that order.
        controller.pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        // Only the first word of each message is compared, so any arguments logged after the call
        // name are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) calls.add(item.msg.split(" ")[0]);
        assertEquals(List.of("start", "resume", "injectEvent", "injectEvent", "windowFocusChanged", "lowMemory", "lowMemory",
                "configurationChanged", "pause", "stop", "quit"), calls);
    }

    @Test
    public void viewClickListenerCasesDriveMaterialPieces() {
        v_2 picker = new v_2();
        picker.E0 = new View(app);
        picker.C0 = new ToggleButton(app);
        picker.header = new TextView(app);
        // Case 1 must disable E0, set v0 to 1, and change the toggle's description and the header
        // text to the strings checked below.
        new ViewClickListener(1, picker).onClick(picker.C0);
        assertFalse(picker.E0.isEnabled());
        assertEquals(1, picker.v0);
        assertEquals("Switch to calendar input mode", picker.C0.getContentDescription());
        assertEquals("Enter date", picker.header.getText().toString());

        c clear = new c();
        clear.i = new EditText(app);
        clear.i.setText("abc");
        clear.endIcon = new View(app);
        // Case 2 must empty the EditText and hide the end icon.
        new ViewClickListener(2, clear).onClick(clear.endIcon);
        assertEquals("", clear.i.getText().toString());
        assertEquals(View.GONE, clear.endIcon.getVisibility());

        i_2 dropdown = new i_2();
        // Case 3 ignores the clicked view, so even a null view must open the dropdown.
        new ViewClickListener(3, dropdown).onClick(null);
        assertTrue(dropdown.dropdownShown);

        u_2 password = new u_2();
        password.f = new EditText(app);
        password.f.setText("secret");
        password.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.f.setSelection(3);
        password.endIcon = new CheckBox(app);
        // Case 4 must drop the password transformation, check the icon and keep the cursor at 3. A
        // second click must uncheck the icon again.
        new ViewClickListener(4, password).onClick(password.endIcon);
        assertNull(password.f.getTransformationMethod());
        assertTrue(password.endIcon.isChecked());
        assertEquals(3, password.f.getSelectionEnd());
        new ViewClickListener(4, password).onClick(password.endIcon);
        assertFalse(password.endIcon.isChecked());
    }

    @Test
    public void smallPiecesWorkOnTheirCallersTerms() throws Exception {
        // substringAfterLast returns the text after the last dot, returns the whole string when
        // there is no dot, and throws on null.
        assertEquals("Activity", StringsKt.substringAfterLast("top.braroLor.Activity"));
        assertEquals("plain", StringsKt.substringAfterLast("plain"));
        assertThrows(NullPointerException.class, () -> StringsKt.substringAfterLast(null));

        // One thread must get the same Random on every call, and another thread must get a
        // different one.
        RandomHolder holder = new RandomHolder();
        Random mine = holder.getRandom();
        assertSame(mine, holder.getRandom());
        Random[] other = new Random[1];
        Thread thread = new Thread(() -> other[0] = holder.getRandom());
        thread.start();
        thread.join();
        assertNotSame(mine, other[0]);
        // The provider must hand out the calling thread's ThreadLocalRandom, not a Random of its
        // own.
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomProvider().getRandom());

        // A new ExtrasBundle must hold exactly the entry put into the global defaults. The finally
        // block empties the map so the entry cannot reach later tests.
        ExtrasDefaults.initial.values.put("mode", 1);
        try {
            assertEquals(Map.of("mode", 1), new ExtrasBundle().values);
        } finally {
            ExtrasDefaults.initial.values.clear();
        }

        r_2 fragment = new r_2();
        // The exception must keep the fragment and use the text as its message, and a null
        // fragment must throw NullPointerException.
        FragmentException error = new FragmentException(fragment, "not attached");
        assertSame(fragment, error.fragment);
        assertEquals("not attached", error.getMessage());
        assertThrows(NullPointerException.class, () -> new FragmentException(null, "x"));
    }
}
