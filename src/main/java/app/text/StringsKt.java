/*
 * Returns the part of the text after its last dot, or the whole text when it has no dot.
 */
package app.text;

import kotlin.jvm.internal.Intrinsics;

public abstract class StringsKt extends TextLeaf {

    public static String substringAfterLast(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Intrinsics.checkNotNullParameter(text, "missingDelimiterValue");

        // For example, "a.b.c" gives "c", "abc" gives "abc", and "a." gives an empty string.
        int index = text.lastIndexOf('.', text.length() - 1);
        return index == -1 ? text : text.substring(index + 1, text.length());
    }
}
