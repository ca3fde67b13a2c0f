/*
 * Final subclass exposing a single shared static instance whose map any code can change.
 */
package app.extras;

public final class ExtrasDefaults extends ExtrasBase {
    public static final ExtrasDefaults initial = new ExtrasDefaults();
}
