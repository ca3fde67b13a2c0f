// Stand-in for an activity-result contract (shrunk name E_2); kind 2 starts an activity for a result.
package androidx.fragment.app;

public final class E_2 {
    public final int kind;

    public E_2(int kind) {
        this.kind = kind;
    }
}
