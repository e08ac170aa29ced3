package l6;

/**
 * Marks the synthetic constructors of the Kotlin runtime.
 */
public final class g_2 {
}
