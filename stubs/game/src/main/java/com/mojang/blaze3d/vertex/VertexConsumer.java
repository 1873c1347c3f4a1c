// Stand-in for the game library's VertexConsumer (plain, no GPU/window/sound).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The default methods transform positions or normals through a pose before forwarding them, and
 * split packed light and overlay into low and high 16 bits, so light 0x00F000F0 sets uv2 to 240,
 * 240.
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int color);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setUv3(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(final Matrix4fc pose, final float x, final float y, final float z) {
        final Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return this.addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertex(final PoseStack.Pose pose, final float x, final float y, final float z) {
        return this.addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertexWith2DPose(final Matrix3x2fc pose, final float x, final float y) {
        final Vector2f position = pose.transformPosition(x, y, new Vector2f());
        return this.addVertex(position.x(), position.y(), 0.0F);
    }

    default void addVertex(final float x, final float y, final float z, final int color, final float u, final float v, final int overlay, final int light, final float normalX, final float normalY, final float normalZ) {
        this.addVertex(x, y, z);
        this.setColor(color);
        this.setUv(u, v);
        this.setOverlay(overlay);
        this.setLight(light);
        this.setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setLight(final int packedLight) {
        return this.setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(final int packedOverlay) {
        return this.setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(final PoseStack.Pose pose, final float x, final float y, final float z) {
        final Vector3f normal = pose.transformNormal(x, y, z, new Vector3f());
        return this.setNormal(normal.x(), normal.y(), normal.z());
    }
}
