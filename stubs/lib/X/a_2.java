// Stand-in for appcompat's saved-state provider (shrunk name a_2), registered by its activity.
package X;

public final class a_2 {
    public final Object activity;

    public a_2(Object activity) {
        this.activity = activity;
    }
}
