/*
 * Declares i6.d_2, a public class with no fields, constructors or methods of its own.
 */
package i6;

public class d_2 {
}
