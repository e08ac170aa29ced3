/*
 * Holds three consecutive fixed integer constants, assigned in a static initializer.
 */
package i5;

public final class d_2 {
    public static final int a;
    public static final int b;
    public static final int c;

    static {
        a = 2131690194;
        b = 2131690195;
        c = 2131690196;
    }
}
