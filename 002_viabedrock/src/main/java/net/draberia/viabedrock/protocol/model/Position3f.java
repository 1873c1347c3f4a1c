/*
 * Immutable float triple; add and subtract work per component and return a new instance, leaving
 * both operands unchanged.
 */
package net.draberia.viabedrock.protocol.model;

/**
 * A position, rotation or motion in float precision.
 */
public record Position3f(float x, float y, float z) {

    /**
     * Shared origin, which can be reused because instances never change.
     */
    public static final Position3f ZERO = new Position3f(0F, 0F, 0F);

    public Position3f add(final Position3f other) {
        return new Position3f(this.x + other.x, this.y + other.y, this.z + other.z);
    }

    public Position3f add(final float x, final float y, final float z) {
        return new Position3f(this.x + x, this.y + y, this.z + z);
    }

    public Position3f subtract(final Position3f other) {
        return new Position3f(this.x - other.x, this.y - other.y, this.z - other.z);
    }

    /**
     * For example, (3, 5, 1).subtract(1, 2, 1) gives (2, 3, 0).
     */
    public Position3f subtract(final float x, final float y, final float z) {
        return new Position3f(this.x - x, this.y - y, this.z - z);
    }

}
