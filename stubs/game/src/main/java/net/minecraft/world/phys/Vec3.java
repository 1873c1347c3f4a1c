// Stand-in for the game's class net.minecraft.world.phys.Vec3.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(final Vector3f vector) {
        this(vector.x(), vector.y(), vector.z());
    }

    public static Vec3 atLowerCornerOf(final Vec3i pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    public static Vec3 atCenterOf(final Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double z() {
        return this.z;
    }

    public Vec3 add(final double x, final double y, final double z) {
        return new Vec3(this.x + x, this.y + y, this.z + z);
    }

    public Vec3 add(final Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 subtract(final double x, final double y, final double z) {
        return add(-x, -y, -z);
    }

    public Vec3 subtract(final Vec3 other) {
        return subtract(other.x, other.y, other.z);
    }

    public Vec3 scale(final double factor) {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    public Vec3 multiply(final double x, final double y, final double z) {
        return new Vec3(this.x * x, this.y * y, this.z * z);
    }

    public Vec3 multiply(final Vec3 other) {
        return multiply(other.x, other.y, other.z);
    }

    public Vec3 reverse() {
        return scale(-1.0);
    }

    public double dot(final Vec3 other) {
        return this.x * other.x + this.y * other.y + this.z * other.z;
    }

    public Vec3 cross(final Vec3 other) {
        return new Vec3(this.y * other.z - this.z * other.y, this.z * other.x - this.x * other.z, this.x * other.y - this.y * other.x);
    }

    public double lengthSqr() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double horizontalDistanceSqr() {
        return this.x * this.x + this.z * this.z;
    }

    public double horizontalDistance() {
        return Math.sqrt(horizontalDistanceSqr());
    }

    public Vec3 normalize() {
        final double length = length();
        return length < 1.0E-5 ? ZERO : new Vec3(this.x / length, this.y / length, this.z / length);
    }

    public double distanceToSqr(final double x, final double y, final double z) {
        final double dx = x - this.x;
        final double dy = y - this.y;
        final double dz = z - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(final Vec3 other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceTo(final Vec3 other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public Vec3 lerp(final Vec3 to, final double delta) {
        return new Vec3(this.x + (to.x - this.x) * delta, this.y + (to.y - this.y) * delta, this.z + (to.z - this.z) * delta);
    }

    /**
     * xRot and yRot use exact Math.cos and Math.sin, while the game's rotations use its
     * lookup-table Mth.sin and Mth.cos, so results differ slightly.
     */
    public Vec3 xRot(final float angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vec3(this.x, this.y * cos + this.z * sin, this.z * cos - this.y * sin);
    }

    public Vec3 yRot(final float angle) {
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Vec3(this.x * cos + this.z * sin, this.y, this.z * cos - this.x * sin);
    }

    public Vec3 with(final net.minecraft.core.Direction.Axis axis, final double value) {
        return switch (axis) {
            case X -> new Vec3(value, this.y, this.z);
            case Y -> new Vec3(this.x, value, this.z);
            case Z -> new Vec3(this.x, this.y, value);
        };
    }

    public double get(final net.minecraft.core.Direction.Axis axis) {
        return axis.choose(this.x, this.y, this.z);
    }

    public Vec3 horizontal() {
        return new Vec3(this.x, 0.0, this.z);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Vec3 vec && Double.compare(vec.x, this.x) == 0 && Double.compare(vec.y, this.y) == 0 && Double.compare(vec.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.x, this.y, this.z);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
