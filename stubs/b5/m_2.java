// Stand-in for Material Components' shape path, under the shrunk name that i4.a_2 and its callers
// use. It keeps what was drawn, each operation in order ({x, y} for a line, {left, top, right,
// bottom, startAngle, sweepAngle} for an arc), and the point where the path ends.
package b5;

import java.util.ArrayList;
import java.util.List;

public class m_2 {
    public final List<float[]> operations = new ArrayList<>();
    public float endX;
    public float endY;

    /** A line to (x, y). */
    public void m(float x, float y) {
        operations.add(new float[]{x, y});
        endX = x;
        endY = y;
    }

    /** An arc of the oval in the box, from startAngle over sweepAngle degrees, clockwise. */
    public void a(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        operations.add(new float[]{left, top, right, bottom, startAngle, sweepAngle});
        double end = Math.toRadians(startAngle + sweepAngle);
        endX = (float) ((left + right) / 2 + (right - left) / 2 * Math.cos(end));
        endY = (float) ((top + bottom) / 2 + (bottom - top) / 2 * Math.sin(end));
    }
}
