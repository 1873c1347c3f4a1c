/*
 * Computes light and ambient occlusion for custom block faces from a caller-supplied Neighborhood
 * that samples cells by integer position. Callers either light a whole face with faceLight or,
 * when perVertex allows, call sampleVertices. sampleVertices samples the 3x3x3 cells around the
 * face centre once into a Cache and then weights them separately for each of the four vertices.
 * withBlockEmission raises the block-light part of a packed value by a block's own emission.
 * Vertex arrays must hold four points, and direction serves as the face normal.
 */
package net.draberia.viabedrock.api.model;

/**
 * Light and ambient occlusion sampling for custom block faces.
 */
public final class CustomBlockFaceLighting {

    /**
     * Nudging the face centre 0.01 along the normal makes a face on a cell boundary pick the cell
     * it faces: at y = 1, a downward face gives 0.99 and cell 0, while an upward face gives 1.01
     * and cell 1.
     */
    private static final float CELL_BIAS = 0.01F;

    private CustomBlockFaceLighting() {
    }

    public static int withBlockEmission(final int packedLight, final int blockEmission) {
        // Bits 16 to 23 are kept and bits 8 to 15 are cleared. The low byte becomes the larger of
        // itself and the emission clamped to 0..15 and shifted left by four; for example, a low
        // byte of 0x50 with emission 10 gives 0xA0.
        return (packedLight & 0xFF0000) | Math.max(packedLight & 0x00FF, Math.clamp(blockEmission, 0, 15) << 4);
    }

    /** Per-vertex lighting needs ambient occlusion and a face diagonal of at most 1.875 blocks. */
    public static boolean perVertex(final CustomBlockLighting lighting, final float[][] vertices) {
        // Vertices 0 and 2 are treated as opposite corners. A unit square's diagonal squared is 2
        // and passes, while a 2 by 1 face gives 5 and fails.
        final float dx = vertices[0][0] - vertices[2][0];
        final float dy = vertices[0][1] - vertices[2][1];
        final float dz = vertices[0][2] - vertices[2][2];
        return lighting.ambientOcclusion() != 0F && dx * dx + dy * dy + dz * dz <= 3.515625F;
    }

    /** Samples the cells around the face centre that can contribute and computes light and ambient for each vertex. */
    public static Vertex[] sampleVertices(final float[][] vertices, final float[] direction, final Neighborhood neighborhood) {
        final int originX = (int) Math.floor(center(vertices, direction, 0));
        final int originY = (int) Math.floor(center(vertices, direction, 1));
        final int originZ = (int) Math.floor(center(vertices, direction, 2));
        final Cache cache = Cache.build(originX, originY, originZ, neighborhood);
        final Vertex[] result = new Vertex[4];
        for (int index = 0; index < 4; index++) {
            result[index] = cache.vertex(originX, originY, originZ, vertices[index], direction);
        }
        return result;
    }

    /** Samples the cell at the face centre and the next cell along the normal, then takes their maximum light. */
    public static int faceLight(final float[][] vertices, final float[] direction, final Neighborhood neighborhood) {
        final float centreX = center(vertices, direction, 0);
        final float centreY = center(vertices, direction, 1);
        final float centreZ = center(vertices, direction, 2);
        final Sample insideSample = neighborhood.sample((int) Math.floor(centreX), (int) Math.floor(centreY), (int) Math.floor(centreZ));
        // The outside cell is one full step further along the normal; for example, a centre at y
        // 0.51 with an upward normal samples cells 0 and 1.
        final Sample outsideSample = neighborhood.sample(
            (int) Math.floor(direction[0] + centreX),
            (int) Math.floor(direction[1] + centreY),
            (int) Math.floor(direction[2] + centreZ));
        return CustomBlockLighting.maximumLight(insideSample.light(), outsideSample.light(), 0, 0);
    }

    private static float center(final float[][] vertices, final float[] direction, final int axis) {
        return direction[axis] * CELL_BIAS + (vertices[0][axis] + vertices[1][axis] + vertices[2][axis] + vertices[3][axis]) * 0.25F;
    }

    @FunctionalInterface
    public interface Neighborhood {
        Sample sample(int x, int y, int z);
    }

    public record Sample(int light, float ambient, boolean opaque) {
    }

    public record Vertex(int light, float ambient) {
    }

    /**
     * Light and ambient values of the 3x3x3 cells around a face centre; slot 0 is the centre cell, slot i + 1 is offset i.
     * unknownMask marks cells without usable light, opaqueMask marks cells that were not sampled.
     */
    private record Cache(int unknownMask, int opaqueMask, int[] lightValues, float[] ambientValues) {

        /**
         * Offsets run 0..2 per axis around the origin minus one. They are ordered as the six face
         * neighbours (one coordinate off centre), then twelve edge cells, then eight corners, so
         * skip decisions for nearer cells are already in the mask when farther cells are checked.
         */
        private static final int[][] CACHED_OFFSETS = {
            {0, 1, 1}, {1, 1, 0}, {1, 0, 1}, {1, 2, 1}, {1, 1, 2}, {2, 1, 1},
            {0, 1, 0}, {0, 0, 1}, {0, 2, 1}, {0, 1, 2}, {1, 0, 0}, {1, 2, 0}, {1, 0, 2}, {1, 2, 2}, {2, 1, 0}, {2, 0, 1}, {2, 2, 1}, {2, 1, 2},
            {0, 0, 0}, {0, 2, 0}, {0, 0, 2}, {0, 2, 2}, {2, 0, 0}, {2, 2, 0}, {2, 0, 2}, {2, 2, 2}
        };
        // Cache slots each offset depends on; an offset is skipped once all of them are unusable.
        private static final int[] CORNER_CACHE_MASKS = {
            1, 1, 1, 1, 1, 1,
            6, 10, 18, 34, 12, 20, 40, 48, 68, 72, 80, 96,
            2432, 4736, 9472, 17920, 100352, 167936, 335872, 409600
        };
        /**
         * A fixed weight for the origin cell in the ambient average, used in place of the
         * inverse-square weight the neighbours get.
         */
        private static final float LOOKAHEAD_INFLUENCE = Float.intBitsToFloat(0x3FAA707E);
        /**
         * Only cells whose centre lies within 1.5 blocks of the vertex count. From a cell corner,
         * the eight surrounding centres are 0.75 away squared, while a face neighbour's centre at
         * offset (0.5, 0.5, 1.5) is 2.75 away squared and is dropped.
         */
        private static final float DISTANCE_SQUARED_LIMIT = 1.5F * 1.5F;
        private static final float SMOOTHING_EPSILON = 0.001F;

        private static Cache build(final int originX, final int originY, final int originZ, final Neighborhood neighborhood) {
            final int[] lightValues = new int[27];
            final float[] ambientValues = new float[27];
            final Sample origin = neighborhood.sample(originX, originY, originZ);
            ambientValues[0] = origin.ambient();
            // An opaque origin gives unknownMask -1, so no slot supplies light, and opaqueMask -2,
            // so only slot 0 is considered and vertices get at most its ambient.
            if (origin.opaque()) {
                return new Cache(-1, -2, lightValues, ambientValues);
            }
            lightValues[0] = origin.light();
            int opaqueValues = 0;
            int unknownValues = 0;
            for (int index = 0; index < CACHED_OFFSETS.length; index++) {
                // The slot is index + 1 because slot 0 is the origin; the shift applies after the
                // addition, so index 0 uses bit 1.
                final int bit = 1 << index + 1;
                if ((CORNER_CACHE_MASKS[index] & ~opaqueValues) == 0) {
                    // Every cell this one depends on is unusable, so it is not sampled.
                    unknownValues |= bit;
                    opaqueValues |= bit;
                    continue;
                }
                final Sample sample = neighborhood.sample(
                    originX - 1 + CACHED_OFFSETS[index][0], originY - 1 + CACHED_OFFSETS[index][1], originZ - 1 + CACHED_OFFSETS[index][2]);
                // Ambient is stored even for opaque cells, so they still count toward occlusion
                // but not toward light.
                ambientValues[index + 1] = sample.ambient();
                if (sample.opaque()) {
                    opaqueValues |= bit;
                } else {
                    lightValues[index + 1] = sample.light();
                }
            }
            return new Cache(opaqueValues, unknownValues, lightValues, ambientValues);
        }

        /**
         * A candidate cell must lie on the front side of the face as seen from the vertex, judged
         * by the vector to the cell centre pushed 0.45 along the normal. Each passing cell adds
         * its light to the maximum and its ambient with weight 1 / (distance squared + 0.001); at
         * distance squared 0.75 the weight is about 1.33. The ambient result is the weighted mean
         * clamped to 0..1, or 0 when no cell contributed.
         */
        private Vertex vertex(final int originX, final int originY, final int originZ, final float[] vertex, final float[] direction) {
            final float x = vertex[0];
            final float y = vertex[1];
            final float z = vertex[2];
            final float normalX = direction[0];
            final float normalY = direction[1];
            final float normalZ = direction[2];
            final float translatedX = normalX * 0.45F;
            final float translatedY = normalY * 0.45F;
            final float translatedZ = normalZ * 0.45F;
            int light = 0;
            float ambientSum = 0F;
            float contributionSum = 0F;
            // A local copy: cells rejected for distance below are added to it, so cells that
            // depend on them are skipped for this vertex only.
            int requestedMask = opaqueMask;
            if ((requestedMask & 1) == 0) {
                final float centerX = originX + 0.5F - x + translatedX;
                final float centerY = originY + 0.5F - y + translatedY;
                final float centerZ = originZ + 0.5F - z + translatedZ;
                if (0F <= centerZ * normalZ + centerX * normalX + centerY * normalY) {
                    if ((unknownMask & 1) == 0) {
                        light = lightValues[0];
                    }
                    ambientSum += ambientValues[0] * LOOKAHEAD_INFLUENCE;
                    contributionSum += LOOKAHEAD_INFLUENCE;
                }
            }
            for (int cacheIndex = 0; cacheIndex < CACHED_OFFSETS.length; cacheIndex++) {
                final int neighbourBit = 1 << cacheIndex + 1;
                if ((requestedMask & neighbourBit) != 0) {
                    continue;
                }
                // Skip cells whose dependencies have all been skipped.
                if ((CORNER_CACHE_MASKS[cacheIndex] & ~requestedMask) == 0) {
                    requestedMask |= neighbourBit;
                    continue;
                }
                final float offsetY = originY + CACHED_OFFSETS[cacheIndex][1] - 1 + 0.5F - y;
                final float offsetZ = originZ + CACHED_OFFSETS[cacheIndex][2] - 1 + 0.5F - z;
                final float offsetX = originX + CACHED_OFFSETS[cacheIndex][0] - 1 + 0.5F - x;
                final float distanceSquared = offsetZ * offsetZ + offsetX * offsetX + offsetY * offsetY;
                // The negated comparison also rejects a NaN distance.
                if (!(distanceSquared <= DISTANCE_SQUARED_LIMIT)) {
                    requestedMask |= neighbourBit;
                    continue;
                }
                final float normalDot = (offsetZ + translatedZ) * normalZ + (offsetX + translatedX) * normalX + (offsetY + translatedY) * normalY;
                if (0F <= normalDot) {
                    if ((unknownMask & neighbourBit) == 0) {
                        light = CustomBlockLighting.maximumLight(light, lightValues[cacheIndex + 1], 0, 0);
                    }
                    // The 0.001 keeps the weight finite when the vertex sits on a cell centre.
                    final float contribution = 1.0F / (distanceSquared + SMOOTHING_EPSILON);
                    contributionSum += contribution;
                    ambientSum += contribution * ambientValues[cacheIndex + 1];
                }
            }
            final float ambient = contributionSum != 0F ? ambientSum / contributionSum : 0F;
            return new Vertex(light, Math.min(Math.max(ambient, 0F), 1F));
        }
    }
}
