/*
 * Computes per-corner light and shade for one quad of a custom block face. prepare copies the four
 * corner positions from Positions and derives a unit normal. It blends the level's per-face
 * cardinal lighting along that normal into a directional factor. It then either samples light per
 * vertex or uses one face value, writing every corner through Corners. The neighbourhood sampler
 * reads blocks by offset from pos and reuses one mutable position, so each sample is only valid
 * during its own call.
 */
package com.viaversion.viafabricplus.bedrock.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockFaceLighting;
import net.draberia.viabedrock.api.model.CustomBlockLighting;

public final class BedrockTerrainLighting {
    private BedrockTerrainLighting() {
    }

    public static void prepare(final BlockAndTintGetter level, final BlockState state, final BlockPos pos, final CustomBlockLighting material,
                               final Direction faceDirection, final Direction shadeDirection,
                               final Positions positions, final Corners output) {
        // vertices[corner][axis] holds x, y and z for corners 0 to 3.
        final float[][] vertices = new float[4][3];
        for (int i = 0; i < 4; i++)
            for (int axis = 0; axis < 3; axis++) vertices[i][axis] = positions.coordinate(i, axis);
        // Derive the normal from the quad's winding, oriented toward the authored facing.
        final Direction authored = shadeDirection == null ? faceDirection : shadeDirection;
        final float[] normal = normal(vertices, authored);
        final CardinalLighting cardinal = level.cardinalLighting();
        // The cardinal brightness of each axis direction is weighted by the normal's components,
        // so tilted quads get a mix of face brightnesses.
        final float directional = CustomBlockLighting.directional(normal[0], normal[1], normal[2],
            cardinal.byFace(Direction.WEST), cardinal.byFace(Direction.EAST),
            cardinal.byFace(Direction.DOWN), cardinal.byFace(Direction.UP),
            cardinal.byFace(Direction.NORTH), cardinal.byFace(Direction.SOUTH));

        final BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        final CustomBlockFaceLighting.Neighborhood neighborhood = (dx, dy, dz) -> {
            samplePos.setWithOffset(pos, dx, dy, dz);
            // The centre offset uses the state being rendered rather than reading the level, so
            // sampling reflects that state even if the level holds something else there.
            final BlockState sample = dx == 0 && dy == 0 && dz == 0 ? state : level.getBlockState(samplePos);
            return new CustomBlockFaceLighting.Sample(
                nativeLight(level, sample, samplePos),
                sample.getShadeBrightness(level, samplePos),
                sample.isSolidRender());
        };

        // CustomBlockFaceLighting.perVertex decides per material and quad geometry; on that path
        // each corner gets its own light and ambient-scaled shade, and the method returns early.
        if (CustomBlockFaceLighting.perVertex(material, vertices)) {
            final CustomBlockFaceLighting.Vertex[] sampled = CustomBlockFaceLighting.sampleVertices(vertices, normal, neighborhood);
            for (int i = 0; i < 4; i++) output.corner(i, sampled[i].light(), material.shade(sampled[i].ambient(), directional));
            return;
        }

        final int light = CustomBlockFaceLighting.faceLight(vertices, normal, neighborhood);
        // The flat path passes ambient 1.0, so only the directional factor affects shade and all
        // four corners are identical.
        final float shade = material.shade(1.0f, directional);
        for (int i = 0; i < 4; i++) output.corner(i, light, shade);
    }

    /**
     * Crosses edge 0→1 with edge 0→2, or with 0→3 if the first pair is degenerate, then flips the
     * result to point along the authored direction. For vertices (0,0,0), (1,0,0) and (1,0,1) the
     * cross product is (0,-1,0); with UP authored the dot product is -1, so the normal becomes
     * (0,1,0). If both pairs have length at most 1e-6, the authored axis is returned.
     */
    static float[] normal(final float[][] vertices, final Direction authored) {
        final float ax = vertices[1][0] - vertices[0][0], ay = vertices[1][1] - vertices[0][1], az = vertices[1][2] - vertices[0][2];
        final float[] axis = {authored.getStepX(), authored.getStepY(), authored.getStepZ()};
        for (int third = 2; third < 4; third++) {
            final float bx = vertices[third][0] - vertices[0][0], by = vertices[third][1] - vertices[0][1], bz = vertices[third][2] - vertices[0][2];
            final float x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
            final float length = (float) Math.sqrt(x * x + y * y + z * z);
            if (length > 1.0e-6f) {
                final float sign = x * axis[0] + y * axis[1] + z * axis[2] < 0.0f ? -1.0f : 1.0f;
                return new float[]{x / length * sign, y / length * sign, z / length * sign};
            }
        }
        return axis;
    }

    /**
     * Packs the block and sky brightness at the position, then lets withBlockEmission account for
     * the block's own light emission.
     */
    private static int nativeLight(final BlockAndTintGetter level, final BlockState state, final BlockPos pos) {
        return CustomBlockFaceLighting.withBlockEmission(LightCoordsUtil.pack(
            level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos)),
            state.getLightEmission());
    }

    @FunctionalInterface
    public interface Positions {
        /**
         * corner is 0 to 3 and axis is 0 for x, 1 for y and 2 for z.
         */
        float coordinate(int corner, int axis);
    }

    @FunctionalInterface
    public interface Corners {
        /**
         * Called once for each corner index 0 to 3, with packed light and shade.
         */
        void corner(int index, int light, float shade);
    }
}
