// Stand-in for appcompat's alert dialog parameters (shrunk name c).
package androidx.appcompat.app;

import android.content.DialogInterface;

public final class c {
    public CharSequence d; // title
    public CharSequence f; // message
    public CharSequence g; // positive text
    public DialogInterface.OnClickListener h;
    public CharSequence i; // negative text
    public DialogInterface.OnClickListener j;
    public boolean k = true; // cancelable
}
