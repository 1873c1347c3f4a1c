// Working replacement of the geometry library's two-component vector (org.cube.converter).
package org.cube.converter.util.element;

/**
 * A width and height pair, such as a geometry's texture size in texels.
 */
public final class Position2V {
    private final float x;
    private final float y;

    public Position2V(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }
}
