/*
 * Checks both forms of Interpolator. Step 5 of 10 with no slack gives the midpoint, 50, and steps
 * before 0 or at or past 10 give the ends.
 */
package ralrarex.android.easing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterpolatorTest {
    @Test
    public void halfwayWithoutSlackIsTheMiddle() {
        assertEquals(50, Interpolator.interpolateInt(0, 100, 10, 5, 0));
        assertEquals(50f, Interpolator.interpolateFloat(0, 100, 10, 5, 0), 0.001f);
    }

    @Test
    public void outsideThePeriodGivesTheEnds() {
        assertEquals(0, Interpolator.interpolateInt(0, 100, 10, -1, 0));
        assertEquals(100, Interpolator.interpolateInt(0, 100, 10, 10, 0));
        assertEquals(100f, Interpolator.interpolateFloat(0, 100, 10, 12, 0), 0f);
    }
}
