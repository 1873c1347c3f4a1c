// Working replacement of the geometry library's cube UV map (org.cube.converter).
package org.cube.converter.util.element;

import java.util.EnumMap;
import java.util.Map;

/**
 * The texture rectangle of each face of a cube, as {u1, v1, u2, v2} in texels of the geometry's
 * texture size. Box UV keeps the rectangles of the unfolded box as they lie in the texture (a
 * mirrored box swaps east and west and reverses u). Per-face UV keeps the authored rectangles,
 * with up and down turned 180 degrees, which is how Bedrock shows them.
 */
public final class UVMap {
    private final UVType uvType;
    private final Map<Direction, Float[]> uvMap;
    private final Map<Direction, Float> uvRotation;

    public UVMap(final UVType uvType, final Map<Direction, Float[]> uvMap, final Map<Direction, Float> uvRotation) {
        this.uvType = uvType;
        this.uvMap = uvMap;
        this.uvRotation = uvRotation;
    }

    /**
     * The layout of a box of the given size whose unfolded net starts at uv[0], uv[1]. Sizes are
     * floored, as Bedrock does for box UV.
     */
    public static UVMap fromBoxUV(final Position3V size, final Float[] uv, final boolean mirror) {
        final float u = uv[0];
        final float v = uv[1];
        final float w = (float) Math.floor(size.getX());
        final float h = (float) Math.floor(size.getY());
        final float d = (float) Math.floor(size.getZ());
        final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
        faces.put(Direction.EAST, rectangle(u, v + d, u + d, v + d + h, mirror));
        faces.put(Direction.NORTH, rectangle(u + d, v + d, u + d + w, v + d + h, mirror));
        faces.put(Direction.WEST, rectangle(u + d + w, v + d, u + d + w + d, v + d + h, mirror));
        faces.put(Direction.SOUTH, rectangle(u + d + w + d, v + d, u + d + w + d + w, v + d + h, mirror));
        faces.put(Direction.UP, rectangle(u + d, v, u + d + w, v + d, mirror));
        faces.put(Direction.DOWN, rectangle(u + d + w, v, u + d + w + w, v + d, mirror));
        if (mirror) {
            final Float[] east = faces.get(Direction.EAST);
            faces.put(Direction.EAST, faces.get(Direction.WEST));
            faces.put(Direction.WEST, east);
        }
        return new UVMap(UVType.BOX, faces, new EnumMap<>(Direction.class));
    }

    private static Float[] rectangle(final float u1, final float v1, final float u2, final float v2, final boolean mirror) {
        return mirror ? new Float[]{u2, v1, u1, v2} : new Float[]{u1, v1, u2, v2};
    }

    public UVType getUvType() {
        return this.uvType;
    }

    public Map<Direction, Float[]> getUvMap() {
        return this.uvMap;
    }

    public Map<Direction, Float> getUvRotation() {
        return this.uvRotation;
    }

    public UVMap copy() {
        final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
        this.uvMap.forEach((direction, uv) -> faces.put(direction, uv == null ? null : uv.clone()));
        final Map<Direction, Float> rotations = new EnumMap<>(Direction.class);
        rotations.putAll(this.uvRotation);
        return new UVMap(this.uvType, faces, rotations);
    }

    public enum UVType {
        BOX,
        PER_FACE
    }
}
