package z5;

/**
 * A value computed on first use.
 */
public interface d_2<T> {
    T getValue();
}
