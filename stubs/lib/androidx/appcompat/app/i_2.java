// Stand-in for androidx.appcompat's activity base (shrunk name i_2): a plain android.app.Activity with
// the saved-state registry, context listeners and activity-result registry that MainActivity uses.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.f;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import X.e_2;

public class i_2 extends Activity {

    public final SavedStateController e = new SavedStateController();
    public final AtomicInteger j = new AtomicInteger();
    public final f k = new f(this);
    private final ArrayList<h_2> contextListeners = new ArrayList<>();
    // Between onStart and onStop: the lifecycle state the result registry checks.
    public boolean started;

    public final void g(h_2 listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!k.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static final class SavedStateController {
        public final e_2 c = new e_2();
    }
}
