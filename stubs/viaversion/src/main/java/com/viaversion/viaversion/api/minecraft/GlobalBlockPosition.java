// Working replacement of the packet library's GlobalBlockPosition: a block position in a named dimension.
package com.viaversion.viaversion.api.minecraft;

import java.util.Objects;

public final class GlobalBlockPosition {

    private final String dimension;
    private final int x;
    private final int y;
    private final int z;

    public GlobalBlockPosition(final String dimension, final int x, final int y, final int z) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String dimension() {
        return this.dimension;
    }

    public int x() {
        return this.x;
    }

    public int y() {
        return this.y;
    }

    public int z() {
        return this.z;
    }

    public BlockPosition position() {
        return new BlockPosition(this.x, this.y, this.z);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof GlobalBlockPosition other && this.x == other.x && this.y == other.y && this.z == other.z && this.dimension.equals(other.dimension);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.dimension, this.x, this.y, this.z);
    }

    @Override
    public String toString() {
        return "GlobalBlockPosition{dimension='" + this.dimension + "', x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
    }
}
