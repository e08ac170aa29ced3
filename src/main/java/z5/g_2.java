package z5;

/**
 * A pair of values.
 */
public final class g_2<A, B> {
    private final A first;
    private final B second;

    public g_2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A a() {
        return first;
    }

    public B b() {
        return second;
    }
}
