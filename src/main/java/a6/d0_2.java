package a6;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class d0_2 {
    public static <K, V> Map<K, V> d() {
        return MapsKt.emptyMap();
    }
}
