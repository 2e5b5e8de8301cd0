/*
 * pointInRect(x, 12, 10, 10, 5, 5) holds only for x from 11 to 14, so points on the rectangle's
 * edges count as outside, as y 10 shows too.
 */
package ralrarex.android.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollisionTest {
    @Test
    public void edgesAreOutside() {
        for (int x = 9; x <= 16; x++) {
            assertEquals("x=" + x, x >= 11 && x <= 14, Collision.pointInRect(x, 12, 10, 10, 5, 5));
        }
        assertEquals(false, Collision.pointInRect(12, 10, 10, 10, 5, 5));
    }
}
