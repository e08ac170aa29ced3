package t6;

import kotlin.text.StringsKt;

public final class p_2 {
    /** The part after the last delimiter, or missingDelimiterValue when there is none. */
    public static String L(String value, char delimiter, String missingDelimiterValue) {
        return StringsKt.substringAfterLast(value, delimiter, missingDelimiterValue);
    }
}
