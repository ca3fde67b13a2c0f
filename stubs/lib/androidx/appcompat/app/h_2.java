// Stand-in for appcompat's context-available listener (shrunk name h_2), held by its activity.
package androidx.appcompat.app;

public final class h_2 {
    public final i_2 activity;

    public h_2(i_2 activity) {
        this.activity = activity;
    }
}
