package app.text;

import kotlin.jvm.internal.Intrinsics;

public abstract class StringsKt extends TextLeaf {

    public static String substringAfterLast(String $this$substringAfterLast) {
        Intrinsics.checkNotNullParameter($this$substringAfterLast, "<this>");
        Intrinsics.checkNotNullParameter($this$substringAfterLast, "missingDelimiterValue");

        int index = $this$substringAfterLast.lastIndexOf('.', $this$substringAfterLast.length() - 1);
        return index == -1 ? $this$substringAfterLast : $this$substringAfterLast.substring(index + 1, $this$substringAfterLast.length());
    }
}
