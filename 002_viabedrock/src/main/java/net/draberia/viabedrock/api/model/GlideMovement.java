package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Gliding motion for one tick. The look direction comes from the rotation of the previous tick,
 * which is the rotation the Bedrock client glides with.
 */
public final class GlideMovement {

    private static final float GRAVITY = 0.08F;
    private static final float SLOW_FALL_GRAVITY = 0.01F;

    private GlideMovement() {
    }

    public static Position3f calculate(final Position3f motion, final float xRot, final float yRot, final float xRotO, final float yRotO,
                                       final boolean slowFall, final boolean boost) {
        final double pitch = Math.toRadians(xRotO);
        final double yaw = Math.toRadians(yRotO);
        final double lookX = -Math.sin(yaw) * Math.cos(pitch);
        final double lookY = -Math.sin(pitch);
        final double lookZ = Math.cos(yaw) * Math.cos(pitch);
        final double lookHorizontal = Math.sqrt(lookX * lookX + lookZ * lookZ);
        double x = motion.x();
        double y = motion.y();
        double z = motion.z();
        final double speed = Math.sqrt(x * x + z * z);
        final double lift = Math.cos(pitch) * Math.cos(pitch);
        y += (slowFall ? SLOW_FALL_GRAVITY : GRAVITY) * (-1.0 + lift * 0.75);
        if (lookHorizontal > 0.0) {
            // Falling turns into forward speed; looking up turns forward speed into height.
            if (y < 0.0) {
                final double fall = y * -0.1 * lift;
                x += lookX * fall / lookHorizontal;
                y += fall;
                z += lookZ * fall / lookHorizontal;
            }
            if (pitch < 0.0) {
                final double climb = speed * -Math.sin(pitch) * 0.04;
                x -= lookX * climb / lookHorizontal;
                y += climb * 3.2;
                z -= lookZ * climb / lookHorizontal;
            }
            x += (lookX / lookHorizontal * speed - x) * 0.1;
            z += (lookZ / lookHorizontal * speed - z) * 0.1;
        }
        x *= 0.99;
        y *= 0.98;
        z *= 0.99;
        if (boost) {
            // A glide boost pulls the motion toward 1.5 blocks per tick along the look direction.
            x += lookX * 0.1 + (lookX * 1.5 - x) * 0.5;
            y += lookY * 0.1 + (lookY * 1.5 - y) * 0.5;
            z += lookZ * 0.1 + (lookZ * 1.5 - z) * 0.5;
        }
        return new Position3f((float) x, (float) y, (float) z);
    }

}
