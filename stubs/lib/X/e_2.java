// Stand-in for androidx.savedstate's registry (shrunk name e_2): providers by key, each key once.
package X;

import java.util.HashMap;

public final class e_2 {
    public final HashMap<String, a_2> providers = new HashMap<>();

    public void e(String key, a_2 provider) {
        if (providers.containsKey(key)) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
        providers.put(key, provider);
    }
}
