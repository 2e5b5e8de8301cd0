package ralrarex.android.geometry;

import ralrarex.android.engine.shape.Shape;

public final class Collision {
    private Collision() {
    }

    private static int[] intBuffer = new int[2];
    private static float[] floatBuffer = new float[3];
    private static Shape stateA = new Shape();
    private static Shape stateB = new Shape((byte) 0);
    private static Shape[] stateSlots = {
            new Shape((byte) 0), new Shape((byte) 0)};

    /**
     * Tests whether a point lies strictly inside a rectangle.
     *
     * @param x       x coordinate of the point
     * @param y       y coordinate of the point
     * @param offsetX left edge of the rectangle
     * @param offsetY top edge of the rectangle
     * @param width   width of the rectangle
     * @param height  height of the rectangle
     * @return true if the point is inside the rectangle, edges excluded
     */
    public static final boolean pointInRect(int x, int y, int offsetX, int offsetY, int width, int height) {
        // Both edges are excluded, so with offsetX 10 and width 5 only x from 11 to 14 passes. A
        // point on any border counts as outside. offsetX + width can overflow int for very large
        // values.
        return offsetX < x && x < offsetX + width
                && offsetY < y && y < offsetY + height;
    }

}
