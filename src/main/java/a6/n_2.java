package a6;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class n_2 {
    @SafeVarargs
    public static <T> List<T> h(T... elements) {
        return CollectionsKt.listOf(elements);
    }
}
