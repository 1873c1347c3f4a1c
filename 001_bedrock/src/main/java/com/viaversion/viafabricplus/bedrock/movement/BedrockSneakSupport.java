package com.viaversion.viafabricplus.bedrock.movement;

import java.util.List;

import net.draberia.viabedrock.api.model.CollisionContact;

/**
 * Bedrock's sneak edge support: a sneaking body does not walk off a ledge higher than its step.
 * Each horizontal axis is shortened in steps of 0.05 until the moved body would still stand on a
 * collider within one step below; an axis that had to be shortened loses its motion.
 */
public final class BedrockSneakSupport {
    private static final float STEP = 0.05F;
    /**
     * The body is narrowed by this much so a collider that only touches its side does not count as
     * support.
     */
    private static final float SIDE_MARGIN = 1.0E-7F;

    private BedrockSneakSupport() {
    }

    /**
     * For a body on a block's east edge moving 0.3 east, x shrinks until the body still overlaps
     * the block below, and clearMotionX is set.
     */
    public static Result adjust(final CollisionContact.Box body, final float step, float x, float z, final List<CollisionContact.Box> colliders) {
        final float requestedX = x;
        final float requestedZ = z;
        while (x != 0.0F && !supported(body, step, x, 0.0F, colliders)) {
            x = shorten(x);
        }
        while (z != 0.0F && !supported(body, step, 0.0F, z, colliders)) {
            z = shorten(z);
        }
        // A diagonal move can leave the edge even when each axis alone stays supported.
        while (x != 0.0F && z != 0.0F && !supported(body, step, x, z, colliders)) {
            x = shorten(x);
            z = shorten(z);
        }
        return new Result(x, z, x != requestedX, z != requestedZ);
    }

    private static float shorten(final float value) {
        return value < STEP && value >= -STEP ? 0.0F : value > 0.0F ? value - STEP : value + STEP;
    }

    private static boolean supported(final CollisionContact.Box body, final float step, final float x, final float z, final List<CollisionContact.Box> colliders) {
        final float minX = body.minX() + x + SIDE_MARGIN;
        final float maxX = body.maxX() + x - SIDE_MARGIN;
        final float minY = body.minY() - step;
        final float maxY = body.maxY() - step;
        final float minZ = body.minZ() + z + SIDE_MARGIN;
        final float maxZ = body.maxZ() + z - SIDE_MARGIN;
        for (final CollisionContact.Box box : colliders) {
            if (box.maxX() > minX && box.minX() < maxX && box.maxY() > minY && box.minY() < maxY && box.maxZ() > minZ && box.minZ() < maxZ) {
                return true;
            }
        }
        return false;
    }

    public record Result(float x, float z, boolean clearMotionX, boolean clearMotionZ) {
    }
}
