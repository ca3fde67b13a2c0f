/*
 * Fills each new bundle with every entry from ExtrasDefaults.initial, which must be non-null.
 */
package app.extras;

import kotlin.jvm.internal.Intrinsics;

public final class ExtrasBundle extends ExtrasBase {

    public ExtrasBundle() {
        ExtrasBase initialExtras = ExtrasDefaults.initial;
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        values.putAll(initialExtras.values);
    }
}
