// Stand-in for androidx.activity.result.ActivityResultRegistry (shrunk name f): registers callbacks
// under keys, launches intents for a result, and hands each result back to its callback.
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.i_2;
import androidx.fragment.app.E_2;

import java.util.ArrayList;
import java.util.HashMap;

public final class f {
    public final HashMap<String, Integer> b = new HashMap<>();
    public final ArrayList<String> d = new ArrayList<>();
    private final HashMap<Integer, String> keys = new HashMap<>();
    private final HashMap<String, a_2> callbacks = new HashMap<>();
    private final Activity activity;
    private int nextRequestCode = 0x10000;

    public f(Activity activity) {
        this.activity = activity;
    }

    // With a lifecycle owner, registering once it is started is refused, as the library does.
    public b_2 c(String key, Object owner, E_2 contract, a_2 callback) {
        if (owner instanceof i_2 && ((i_2) owner).started) {
            throw new IllegalStateException("LifecycleOwner " + owner + " is attempting to register while current state is STARTED."
                    + " LifecycleOwners must call register before they are STARTED.");
        }
        return c(key, contract, callback);
    }

    // Without a lifecycle owner, registering works at any time.
    public b_2 c(String key, E_2 contract, a_2 callback) {
        if (!b.containsKey(key)) {
            int requestCode = nextRequestCode++;
            b.put(key, requestCode);
            keys.put(requestCode, key);
        }
        callbacks.put(key, callback);
        return new b_2(this, key, contract);
    }

    public void b(int requestCode, E_2 contract, Object input) {
        activity.startActivityForResult((Intent) input, requestCode);
    }

    // Returns false when the request code is not one of this registry's.
    public boolean a(int requestCode, int resultCode, Intent data) {
        String key = keys.get(requestCode);
        if (key == null) return false;
        if (d.remove(key) && callbacks.get(key) != null) {
            callbacks.get(key).a(new ActivityResult(resultCode, data));
        }
        return true;
    }
}
