/*
 * Adds no members; StringsKt extends it to reach the rest of the chain.
 */
package app.text;

public abstract class TextLeaf extends TextLayer {
}
