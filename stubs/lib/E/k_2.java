// Stand-in for appcompat's AlertDialog.Builder (shrunk name k_2): a() makes a real android.app.AlertDialog.
package E;

import android.app.AlertDialog;
import android.content.Context;

import androidx.appcompat.app.c;

public final class k_2 {
    public final c b = new c();
    private final Context context;

    public k_2(Context context) {
        this.context = context;
    }

    /**
     * Only the title, message, positive and negative buttons and cancelable reach the dialog.
     * Appcompat's builder also applies its other parameters, such as the icon, neutral button,
     * items and listeners.
     */
    public AlertDialog a() {
        return new AlertDialog.Builder(context)
                .setTitle(b.d)
                .setMessage(b.f)
                .setPositiveButton(b.g, b.h)
                .setNegativeButton(b.i, b.j)
                .setCancelable(b.k)
                .create();
    }
}
