/*
 * Abstract holder of one mutable map that keeps insertion order.
 */
package app.extras;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ExtrasBase {
    public final Map<Object, Object> values = new LinkedHashMap<>();
}
