/*
 * Cube model part that drops zero-area faces and writes each remaining face's vertices straight to
 * the vertex consumer. The filtered face list is worked out once, on the first compile, from the
 * polygons the base cube built, and is reused after that.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

/// Cube that emits each side quad on its own and skips collapsed faces.
final class BedrockModelCube extends ModelPart.Cube {
    /**
     * Filled on first compile; it is either the base polygons array itself or a shorter copy of
     * it.
     */
    private ModelPart.Polygon[] drawn;

    BedrockModelCube(
            final float x,
            final float y,
            final float z,
            final float sizeX,
            final float sizeY,
            final float sizeZ,
            final float inflate,
            final boolean mirror,
            final float textureWidth,
            final float textureHeight,
            final Set<Direction> faces
    ) {
        // Texture offsets are zero and the single inflate value is used on all three axes.
        super(
                /* texCoordU = */ 0,
                /* texCoordV = */ 0,
                x,
                y,
                z,
                sizeX,
                sizeY,
                sizeZ,
                inflate,
                inflate,
                inflate,
                mirror,
                textureWidth,
                textureHeight,
                faces
        );
    }

    @Override
    public void compile(
            final PoseStack.Pose pose,
            final VertexConsumer consumer,
            final int light,
            final int overlay,
            final int color
    ) {
        if (drawn == null) drawn = drawn(polygons);
        // One vector is reused for the normal and then for every position, so the normal
        // components are copied out before the positions overwrite it.
        final Vector3f transformed = new Vector3f();
        for (final ModelPart.Polygon polygon : drawn) {
            // Normals go through the pose's normal matrix, while positions go through its full
            // pose matrix.
            pose.transformNormal(polygon.normal(), transformed);
            final float normalX = transformed.x;
            final float normalY = transformed.y;
            final float normalZ = transformed.z;
            for (final ModelPart.Vertex vertex : polygon.vertices()) {
                pose.pose().transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), transformed);
                consumer.addVertex(transformed.x, transformed.y, transformed.z, color,
                        vertex.u(), vertex.v(), overlay, light, normalX, normalY, normalZ);
            }
        }
    }

    static ModelPart.Polygon[] drawn(final ModelPart.Polygon[] polygons) {
        int count = 0;
        final ModelPart.Polygon[] drawn = new ModelPart.Polygon[polygons.length];
        for (final ModelPart.Polygon polygon : polygons) {
            if (collapsed(polygon)) continue;
            drawn[count++] = polygon;
        }
        // Returns the input array unchanged when no face was skipped, avoiding a copy.
        return count == polygons.length ? polygons : Arrays.copyOf(drawn, count);
    }

    /**
     * A quad counts as collapsed when the cross product of its two diagonals is exactly zero,
     * meaning zero area. For example, corners (0,0,0), (1,0,0), (1,0,0), (0,0,0) give diagonals
     * (1,0,0) and (-1,0,0), whose cross product is zero. Polygons without four corners are always
     * kept.
     */
    private static boolean collapsed(final ModelPart.Polygon polygon) {
        final ModelPart.Vertex[] corners = polygon.vertices();
        if (corners.length != 4) return false;
        final float ax = corners[2].x() - corners[0].x();
        final float ay = corners[2].y() - corners[0].y();
        final float az = corners[2].z() - corners[0].z();
        final float bx = corners[3].x() - corners[1].x();
        final float by = corners[3].y() - corners[1].y();
        final float bz = corners[3].z() - corners[1].z();
        final float cx = ay * bz - az * by;
        final float cy = az * bx - ax * bz;
        final float cz = ax * by - ay * bx;
        return cx == 0 && cy == 0 && cz == 0;
    }
}
