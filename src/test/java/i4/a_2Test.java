/*
 * Checks the edge path that i4.a_2 draws into m_2, which records each line and arc as a float
 * array. The cases are a 200-long edge with a circular cut centred at 100, no cut when the
 * diameter is 0 or the offset lifts it clear, and refusal of a negative offset. cradle fixes
 * margin 4 and corners of 8, so the cut's radius is 56 / 2 + 4 = 32.
 */
package i4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import b5.m_2;

import org.junit.Test;

public class a_2Test {
    private static a_2 cradle(float margin, float diameter, float verticalOffset) {
        a_2 edge = new a_2();
        edge.q(margin);
        edge.t(diameter);
        edge.s(8);
        edge.p(verticalOffset);
        edge.u(0);
        return edge;
    }

    @Test
    public void cradleIsCutIntoTheEdge() {
        m_2 path = new m_2();
        // Length 200, centre 100, interpolation 1, as f_2.d names its parameters.
        cradle(4, 56, 0).d(200, 100, 1, path);

        // r = 32 with corners of 8: the corners sit sqrt(40² − 8²) either side of the centre.
        float diff = (float) Math.sqrt(40 * 40 - 8 * 8);
        // With diff ≈ 39.19 the sweep is ≈ 78.46°; the first corner starts at x ≈ 60.81 and the
        // second ends at ≈ 139.19.
        float sweep = (float) Math.toDegrees(Math.atan(diff / 8));
        assertEquals(5, path.operations.size());
        assertArrayEquals(new float[]{100 - diff, 0}, path.operations.get(0), 1e-3f);
        assertArrayEquals(new float[]{100 - diff - 8, 0, 100 - diff + 8, 16, 270, sweep},
                path.operations.get(1), 1e-3f);
        // The cut is the circle of radius 32 about (100, 0). It runs from 90 + sweep ≈ 168.46° by
        // −2·sweep ≈ −156.92°, passing 90°, the point (100, 32).
        assertArrayEquals(new float[]{68, -32, 132, 32, 180 - (90 - sweep), (90 - sweep) * 2 - 180},
                path.operations.get(2), 1e-3f);
        assertArrayEquals(new float[]{100 + diff - 8, 0, 100 + diff + 8, 16, 270 - sweep, sweep},
                path.operations.get(3), 1e-3f);
        assertArrayEquals(new float[]{200, 0}, path.operations.get(4), 0);
        assertEquals(200, path.endX, 0);
        assertEquals(0, path.endY, 0);
    }

    @Test
    public void edgeStaysStraightWithoutACradleOrWithOneLiftedAboveIt() {
        m_2 none = new m_2();
        cradle(4, 0, 0).d(200, 100, 1, none);
        m_2 lifted = new m_2();
        // An offset of 32 equals the cut's radius, and the asserts show that this already leaves
        // the edge straight.
        cradle(4, 56, 32).d(200, 100, 1, lifted);

        assertEquals(1, none.operations.size());
        assertArrayEquals(new float[]{200, 0}, none.operations.get(0), 0);
        assertEquals(1, lifted.operations.size());
        assertArrayEquals(new float[]{200, 0}, lifted.operations.get(0), 0);
    }

    @Test
    public void negativeOffsetIsRefused() {
        a_2 edge = cradle(4, 56, 0);
        assertThrows(IllegalArgumentException.class, () -> edge.p(-1));
        // After the refused call f still gives 0, the value that cradle's p(0) left.
        assertEquals(0, edge.f(), 0);
    }
}
