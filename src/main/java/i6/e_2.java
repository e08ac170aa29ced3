/*
 * Returns the text after the last dot in a file's name. For "report.tar.gz" it gives "gz", and a
 * name without a dot gives an empty string.
 */
package i6;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public class e_2 extends d_2 {
    public static final String a(File file) {
        Intrinsics.checkNotNullParameter(file, "<this>");
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        return StringsKt.substringAfterLast(name, '.', "");
    }
}
