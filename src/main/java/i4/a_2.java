package i4;

import b5.f_2;
import b5.m_2;

/**
 * Draws the edge with a circular cradle cut in, rounded where it meets the straight edge; the
 * cradle radius r is h plus half of i.
 */
public class a_2 extends f_2 implements Cloneable {
    public float h;

    public float g;
    public float i;
    public float k;

    public float j;

    @Override
    public void d(
            float width,
            float center,
            float interpolation,
            m_2 shapePath) {

        // With i at zero there is no cradle, so the edge is one straight line.
        if (i == 0) {
            shapePath.m(width, 0);
        } else {

            // Example: h 4 and i 56 give r = (8 + 56) / 2 = 32.
            float r = ((h * 2) + i) / 2;
            float cornerFullness = g * interpolation;

            float centerX = center + k;

            // Interpolation 0 gives verticalOffset r, which the check below draws straight;
            // interpolation 1 gives j.
            float verticalOffset = j * interpolation
                    + ((1 - interpolation) * r);

            if ((verticalOffset / r) >= 1f) {
                // The cradle's circle lies wholly above the edge, so the edge stays straight.
                shapePath.m(width, 0);
                return;
            }

            float triangleHypotenuse = r + cornerFullness;
            float actualArcOffsetHypotenuse = verticalOffset + cornerFullness;

            // Example: r 32, cornerFullness 8 and verticalOffset 0 give sqrt(40² − 8²) ≈ 39.2, so
            // the corners sit about 39 either side of centerX.
            float horizontalDiff = (float) Math.sqrt(
                    triangleHypotenuse * triangleHypotenuse
                            - actualArcOffsetHypotenuse * actualArcOffsetHypotenuse);

            float rightX = centerX + horizontalDiff;
            float leftX = centerX - horizontalDiff;

            // The sweep for the rounded corners all the way down to the cradle's arc
            float sweep = (float) Math.toDegrees(Math.atan(horizontalDiff / actualArcOffsetHypotenuse));
            // The half-sweep for the cradle's arc.
            float arcHalfSweep = 90f - sweep;

            // Order matters: each arc continues from where the last ended, going left corner,
            // cradle, right corner.
            shapePath.m(leftX, 0);

            shapePath.a(
                    leftX - cornerFullness,
                    0,
                    leftX + cornerFullness,
                    cornerFullness * 2,
                    270f,
                    sweep);

            // Use supplement of half sweep to get the angle of the arc from 0F
            shapePath.a(
                    centerX - r,
                    -r - verticalOffset,
                    centerX + r,
                    r - verticalOffset,
                    180f - arcHalfSweep,
                    (arcHalfSweep * 2) - 180f);

            shapePath.a(
                    rightX - cornerFullness,
                    0,
                    rightX + cornerFullness,
                    cornerFullness * 2,
                    270f - sweep,
                    sweep);

            shapePath.m(width, 0);
        }
    }

    public float f() {
        return j;
    }

    public float g() {
        return h;
    }

    public float i() {
        return g;
    }

    public float n() {
        return i;
    }

    /** Sets the cradle's vertical offset; it may not be negative. */
    public void p(float cradleVerticalOffset) {
        // Zero is accepted; only negative values throw.
        if (cradleVerticalOffset < 0) {
            throw new IllegalArgumentException("cradleVerticalOffset must be positive.");
        }

        this.j = cradleVerticalOffset;
    }

    public void q(float value) {
        this.h = value;
    }

    /** Sets the radius of the rounded corners where the edge meets the cradle's arc. */
    public void s(float value) {
        this.g = value;
    }

    public void t(float value) {
        this.i = value;
    }

    public void u(float value) {
        this.k = value;
    }
}
