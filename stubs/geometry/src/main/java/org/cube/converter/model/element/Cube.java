// Working replacement of the geometry library's cube (org.cube.converter).
package org.cube.converter.model.element;

import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

/**
 * One Bedrock cube in model space: its minimum corner, size, rotation (degrees) about its pivot,
 * inflate, mirror flag and face UVs.
 */
public final class Cube {
    private final Position3V origin;
    private final Position3V size;
    private final Position3V pivot;
    private final Position3V rotation;
    private final float inflate;
    private final boolean mirror;
    private final UVMap uvMap;

    public Cube(final Position3V origin, final Position3V size, final Position3V pivot, final Position3V rotation,
                final float inflate, final boolean mirror, final UVMap uvMap) {
        this.origin = origin;
        this.size = size;
        this.pivot = pivot;
        this.rotation = rotation;
        this.inflate = inflate;
        this.mirror = mirror;
        this.uvMap = uvMap;
    }

    public Position3V getOrigin() {
        return this.origin;
    }

    public Position3V getSize() {
        return this.size;
    }

    public Position3V getPivot() {
        return this.pivot;
    }

    public Position3V getRotation() {
        return this.rotation;
    }

    public float getInflate() {
        return this.inflate;
    }

    public boolean isMirror() {
        return this.mirror;
    }

    public UVMap getUvMap() {
        return this.uvMap;
    }

    @Override
    public Cube clone() {
        return new Cube(this.origin.copy(), this.size.copy(), this.pivot.copy(), this.rotation.copy(), this.inflate, this.mirror, this.uvMap.copy());
    }
}
