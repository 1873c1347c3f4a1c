/*
 * Computes a fixed-size horizontal push that moves a body out of collision boxes it overlaps.
 * Callers gather blockers within searchArea, pass them to push, and add each component of the
 * result to motion through accumulate. push averages the centers of the overlapping boxes and
 * points away from that average. It uses the boxes that do not overlap to decide whether each axis
 * may move in that direction.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;

/**
 * Bedrock's horizontal push-out of a body overlapping collision boxes.
 */
public final class BedrockDepenetration {
    private static final float EPSILON = 1.1920929E-7F;
    private static final float MIN_LENGTH = 0.0001F;
    private static final float MAGNITUDE = 0.1F;

    private BedrockDepenetration() {
    }

    /**
     * Widens the body by one block on X and Z only; the height stays the same.
     */
    public static AABB searchArea(final AABB body) {
        return new AABB(
            body.minX - 1.0,
            body.minY,
            body.minZ - 1.0,
            body.maxX + 1.0,
            body.maxY,
            body.maxZ + 1.0
        );
    }

    public static Vec2 push(final AABB body, final List<AABB> blockers) {
        final float bodyMinX = (float) body.minX;
        final float bodyMinY = (float) body.minY;
        final float bodyMinZ = (float) body.minZ;
        final float bodyMaxX = (float) body.maxX;
        final float bodyMaxY = (float) body.maxY;
        final float bodyMaxZ = (float) body.maxZ;
        final List<AABB> collided = new ArrayList<>();
        float center = 0.0F;
        float depth = 0.0F;
        int collisions = 0;
        for (final AABB block : blockers) {
            final float blockMinX = (float) block.minX;
            final float blockMinZ = (float) block.minZ;
            final float blockMaxX = (float) block.maxX;
            final float blockMaxZ = (float) block.maxZ;
            // Boxes separated from the body on any axis are set aside for the free-space checks.
            // Only true overlaps, where touching faces do not count, add their X and Z centers to
            // the averages.
            if (bodyMaxX <= blockMinX
                || blockMaxX <= bodyMinX
                || bodyMaxY <= (float) block.minY
                || (float) block.maxY <= bodyMinY
                || bodyMaxZ <= blockMinZ
                || blockMaxZ <= bodyMinZ) {
                collided.add(block);
                continue;
            }
            depth = depth + (blockMaxZ - blockMinZ) * 0.5F + blockMinZ;
            center = center + (blockMaxX - blockMinX) * 0.5F + blockMinX;
            collisions += 1;
        }
        // With no overlapping box there is nothing to push out of.
        if (collisions == 0) {
            return Vec2.ZERO;
        }

        center *= 1.0F / collisions;
        depth *= 1.0F / collisions;
        final float halfX = (bodyMaxX - bodyMinX) * 0.5F;
        final float halfZ = (bodyMaxZ - bodyMinZ) * 0.5F;
        float x = bodyMinX + halfX - center;
        float z = bodyMinZ + halfZ - depth;
        // A body centered on the average gets a diagonal (1, 1) direction before normalising.
        if (Math.abs(z) < EPSILON && Math.abs(x) < EPSILON) {
            x = 1.0F;
            z = 1.0F;
        }

        // The footprint has the body's size, placed at the averaged blocker center, and keeps the
        // body's own height.
        final Footprint footprint = new Footprint(
            Math.min(center - halfX, center + halfX),
            Math.max(center - halfX, center + halfX),
            Math.min(bodyMinY, bodyMaxY),
            Math.max(bodyMinY, bodyMaxY),
            Math.min(depth - halfZ, depth + halfZ),
            Math.max(depth - halfZ, depth + halfZ)
        );

        // Each axis keeps its direction if free, otherwise flips it, otherwise drops it.
        x = footprint.free(collided, Math.signum(x), 0.0F) ? x
            : footprint.free(collided, -Math.signum(x), 0.0F) ? -x : 0.0F;
        z = footprint.free(collided, 0.0F, Math.signum(z)) ? z
            : footprint.free(collided, 0.0F, -Math.signum(z)) ? -z : 0.0F;
        if (Math.abs(x) < EPSILON && Math.abs(z) < EPSILON) {
            return Vec2.ZERO;
        }
        // The remaining direction is normalised and scaled to 0.1; e.g. x 0.3, z 0.4 yields (0.06,
        // 0.08).
        final float length = (float) Math.sqrt(z * z + x * x);
        if (length < MIN_LENGTH) {
            return Vec2.ZERO;
        }
        return new Vec2(x / length * MAGNITUDE, z / length * MAGNITUDE);
    }

    /**
     * Adds the push to the motion, clamped to the push's magnitude, unless the motion already reaches it.
     */
    public static double accumulate(final double motion, final float depenetration) {
        // Example: motion 0.05 with a push of 0.1 gives 0.15, clamped to 0.1; motion -0.2 already
        // reaches 0.1 in size and is returned as it is.
        final float limit = Math.abs(depenetration);
        if (!(Math.abs(motion) < limit)) {
            return motion;
        }
        final double accumulated = motion + depenetration;
        return limit < accumulated ? limit : Math.max(accumulated, -limit);
    }

    /**
     * Axis-aligned box in float, tested against blockers after being stretched by a move delta.
     */
    private record Footprint(
        float minX, float maxX,
        float minY, float maxY,
        float minZ, float maxZ
    ) {
        boolean free(final List<AABB> blockers, final float deltaX, final float deltaZ) {
            // Only the side facing the delta grows, so a delta of -1 on X lowers minX by one and
            // leaves maxX alone. Y is never stretched, and strict comparisons let faces touch.
            final float adjustedMinX = minX + Math.min(deltaX, 0.0F);
            final float adjustedMaxX = maxX + Math.max(deltaX, 0.0F);
            final float adjustedMinZ = minZ + Math.min(deltaZ, 0.0F);
            final float adjustedMaxZ = maxZ + Math.max(deltaZ, 0.0F);
            for (final AABB block : blockers) {
                if ((float) block.minX < adjustedMaxX
                    && adjustedMinX < (float) block.maxX
                    && (float) block.minY < maxY
                    && minY < (float) block.maxY
                    && (float) block.minZ < adjustedMaxZ
                    && adjustedMinZ < (float) block.maxZ) {
                    return false;
                }
            }
            return true;
        }
    }
}
