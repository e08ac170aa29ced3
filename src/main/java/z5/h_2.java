/*
 * b returns a Kotlin Result's boxed value unchanged; d returns the Throwable inside a
 * Result.Failure, else null, null input included.
 */
package z5;

import kotlin.Result;

/**
 * The outcome of a call as the Kotlin runtime keeps it: the value itself on success, a failure
 * holding the Throwable otherwise.
 */
public final class h_2 {
    public static Object b(Object value) {
        return value;
    }

    public static Throwable d(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }
}
