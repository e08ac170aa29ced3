/*
 * Holds one fixed integer constant, assigned in a static initializer.
 */
package i5;

public final class b_2 {
    public static final int a;

    static {
        a = 2131230798;
    }
}
