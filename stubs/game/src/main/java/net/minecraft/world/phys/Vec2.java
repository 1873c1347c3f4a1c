// Stand-in for the game's class net.minecraft.world.phys.Vec2.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 scale(final float factor) {
        return new Vec2(this.x * factor, this.y * factor);
    }

    public float lengthSquared() {
        return this.x * this.x + this.y * this.y;
    }

    public float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    public Vec2 normalized() {
        final float length = length();
        return length < 1.0E-4F ? ZERO : new Vec2(this.x / length, this.y / length);
    }

    public Vec2 add(final Vec2 other) {
        return new Vec2(this.x + other.x, this.y + other.y);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Vec2 vec && vec.x == this.x && vec.y == this.y;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.x) * 31 + Float.hashCode(this.y);
    }
}
