/*
 * Holds two public static final int arrays that serve as shared constant tables.
 */
package attr;

public abstract class ThemeAttrs {
    public static final int[] chipAttrs = {2130903660, 2130904060};
    public static final int[] chipGroupAttrs = {16842931, 2130903672, 2130903673, 2130903674, 2130903723, 2130903733, 2130903734};
}
