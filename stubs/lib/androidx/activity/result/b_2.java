// Stand-in for androidx.activity.result.ActivityResultLauncher (shrunk name b_2).
package androidx.activity.result;

import androidx.fragment.app.E_2;

/**
 * The library's launcher has launch() and unregister(). This one has no methods and only holds the
 * key, the contract and the registry.
 */
public final class b_2 {
    public final String c;
    public final E_2 d;
    public final f e;

    public b_2(f registry, String key, E_2 contract) {
        this.e = registry;
        this.c = key;
        this.d = contract;
    }
}
