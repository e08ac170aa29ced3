// Stand-in for Material Components' edge treatment, under the shrunk name that i4.a_2 and its
// callers use: draws one edge of a shape into a shape path. The base edge is straight.
package b5;

public class f_2 {
    public void d(float length, float center, float interpolation, m_2 shapePath) {
        shapePath.m(length, 0);
    }
}
