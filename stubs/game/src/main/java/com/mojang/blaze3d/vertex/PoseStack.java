// Stand-in for the game library's PoseStack (plain, no GPU/window/sound).
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>(List.of(new Pose(new Matrix4f(), new Matrix3f())));

    public void translate(final double x, final double y, final double z) {
        this.translate((float) x, (float) y, (float) z);
    }

    public void translate(final float x, final float y, final float z) {
        this.last().pose.translate(x, y, z);
    }

    public void translate(final Vec3 offset) {
        this.translate(offset.x, offset.y, offset.z);
    }

    public void scale(final float x, final float y, final float z) {
        final Pose pose = this.last();
        pose.pose.scale(x, y, z);
        if (x != y || y != z) pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        else if (x < 0.0F) pose.normal.scale(-1.0F);
    }

    public void mulPose(final Quaternionfc rotation) {
        final Pose pose = this.last();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void rotate(final Quaternionfc rotation) {
        this.mulPose(rotation);
    }

    public void rotate(final Axis axis, final float radians) {
        this.mulPose(axis.rotation(radians));
    }

    public void rotateDegrees(final Axis axis, final float degrees) {
        this.mulPose(axis.rotationDegrees(degrees));
    }

    public void mulPose(final Matrix4fc matrix) {
        final Pose pose = this.last();
        pose.pose.mul(matrix);
        pose.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public void pushPose() {
        final Pose last = this.last();
        this.poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void popPose() {
        if (this.poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        this.poses.removeLast();
    }

    public Pose last() {
        return this.poses.getLast();
    }

    public boolean isEmpty() {
        return this.poses.size() == 1;
    }

    public void setIdentity() {
        this.last().pose.identity();
        this.last().normal.identity();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(final Matrix4f pose, final Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }

        public void setIdentity() {
            this.pose.identity();
            this.normal.identity();
        }

        public void mulPose(final Matrix4fc matrix) {
            this.pose.mul(matrix);
            this.normal.mul(new Matrix3f(matrix).invert().transpose());
        }

        public Vector3f transformNormal(final Vector3fc normal, final Vector3f destination) {
            return this.transformNormal(normal.x(), normal.y(), normal.z(), destination);
        }

        /**
         * Always normalizes the result. The game library skips that step while only rotations and
         * uniform scales have been applied.
         */
        public Vector3f transformNormal(final float x, final float y, final float z, final Vector3f destination) {
            return this.normal.transform(x, y, z, destination).normalize();
        }
    }
}
