/*
 * Unchecked exception that carries a message and the r_2 it concerns, and fails fast when that
 * argument is null.
 */
package R;

import androidx.fragment.app.r_2;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentException extends RuntimeException {

    public final r_2 fragment;

    public FragmentException(r_2 fragment, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(fragment, "fragment");

        this.fragment = fragment;
    }
}
