package net.draberia.viabedrock.api.model;

/**
 * A camera pose: where the camera is, where it looks, its field of view, and the ordinal of the
 * CameraPositionState.Mode it is shown in.
 */
public record CameraPose(Vector position, Orientation orientation, float fov, int renderingMode) {

    public static CameraPose fromDegrees(final Vector position, final float pitch, final float yaw, final float fov, final int renderingMode) {
        return new CameraPose(position, new Orientation((float) Math.toRadians(pitch), (float) Math.toRadians(yaw)), fov, renderingMode);
    }

    public record Vector(float x, float y, float z) {

        Vector add(final Vector other) {
            return new Vector(this.x + other.x, this.y + other.y, this.z + other.z);
        }

        Vector subtract(final Vector other) {
            return new Vector(this.x - other.x, this.y - other.y, this.z - other.z);
        }

        Vector scale(final float factor) {
            return new Vector(this.x * factor, this.y * factor, this.z * factor);
        }

        float length() {
            return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        }

        Vector lerp(final Vector to, final float t) {
            return new Vector(this.x + (to.x - this.x) * t, this.y + (to.y - this.y) * t, this.z + (to.z - this.z) * t);
        }

        /**
         * The unit direction of a pitch and yaw in radians, in the game's convention: yaw 0 looks
         * toward +z and positive pitch looks down.
         */
        static Vector direction(final float pitch, final float yaw) {
            final float horizontal = (float) Math.cos(pitch);
            return new Vector((float) -Math.sin(yaw) * horizontal, (float) -Math.sin(pitch), (float) Math.cos(yaw) * horizontal);
        }
    }

    /**
     * Pitch and yaw in radians.
     */
    public record Orientation(float pitch, float yaw) {

        /**
         * Turns the yaw the short way round: yaw 350° to 10° passes 0°.
         */
        Orientation lerp(final Orientation to, final float t) {
            final double turn = Math.IEEEremainder(to.yaw - this.yaw, Math.PI * 2);
            return new Orientation(this.pitch + (to.pitch - this.pitch) * t, (float) (this.yaw + turn * t));
        }

        /**
         * The orientation that looks from one point to another.
         */
        static Orientation looking(final Vector from, final Vector to) {
            final Vector delta = to.subtract(from);
            final double horizontal = Math.sqrt(delta.x() * delta.x() + delta.z() * delta.z());
            return new Orientation((float) -Math.atan2(delta.y(), horizontal), (float) Math.atan2(-delta.x(), delta.z()));
        }
    }

}
