package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Bedrock's relative acceleration: the input is normalized and scaled in float, turned by the yaw
 * and added to the motion, as Java's moveRelative does in double.
 */
public final class BedrockMoveRelative {
    private static final float MIN_INPUT_SQR = 1.0E-7F;

    private BedrockMoveRelative() {
    }

    /**
     * For input (0, 0, 1), speed 0.1 and yaw 90 the motion gains about (-0.1, 0, 0). An input
     * below the minimum length leaves the motion as it is.
     */
    public static Vec3 accelerate(final Vec3 motion, final Vec3 input, final float speed, final float yaw) {
        float x = (float) input.x;
        float y = (float) input.y;
        float z = (float) input.z;
        final float lengthSqr = x * x + y * y + z * z;
        if (lengthSqr < MIN_INPUT_SQR) return motion;
        // Inputs longer than one are scaled down to length one; shorter ones keep their length.
        final float scale = (lengthSqr > 1.0F ? 1.0F / (float) Math.sqrt(lengthSqr) : 1.0F) * speed;
        x *= scale;
        y *= scale;
        z *= scale;
        final float sin = Mth.sin(yaw * Mth.DEG_TO_RAD);
        final float cos = Mth.cos(yaw * Mth.DEG_TO_RAD);
        return new Vec3(
            (float) motion.x + (x * cos - z * sin),
            (float) motion.y + y,
            (float) motion.z + (z * cos + x * sin)
        );
    }
}
