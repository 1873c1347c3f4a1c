// Working replacement of the geometry library's three-component vector (org.cube.converter).
package org.cube.converter.util.element;

/**
 * A mutable x, y, z triple of floats: origins, sizes, pivots and rotations (degrees).
 */
public final class Position3V {
    private float x;
    private float y;
    private float z;

    public Position3V(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getZ() {
        return this.z;
    }

    public boolean isZero() {
        return this.x == 0f && this.y == 0f && this.z == 0f;
    }

    /**
     * Returns a new vector; this one is unchanged.
     */
    public Position3V add(final float x, final float y, final float z) {
        return new Position3V(this.x + x, this.y + y, this.z + z);
    }

    public void set(final Position3V other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public Position3V copy() {
        return new Position3V(this.x, this.y, this.z);
    }
}
