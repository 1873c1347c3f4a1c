/*
 * Pushes a box out of collision boxes it starts inside or against, and clips its motion against
 * the rest. recover moves the box one axis at a time, Y then X then Z, and the moved box from one
 * axis is the input to the next, so the order of axes changes the result. For each box, overlap
 * picks the shallowest push axis, clip limits motion to the gap before a box, and contactDistance
 * snaps tiny distances to zero for both.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class CollisionContact {

    /**
     * Distances whose magnitude is at most 1e-6 count as exact contact, so float rounding at a
     * shared face neither opens a gap nor creates an overlap.
     */
    private static final float CONTACT_EPSILON = 1.0E-6F;

    private CollisionContact() {
    }

    /**
     * Returns the total displacement, or null when no box overlapped within boundarySlack, so
     * motion that was only clipped is not reported. A push can set a component on an axis other
     * than the one being processed, because the push axis comes from the overlap and not from the
     * loop.
     */
    public static Position3f recover(final Box movingBox, final Position3f deltaMovement, final List<Box> collisionBoxes, final Position3f boundarySlack) {
        boolean contained = false;
        Box sliding = movingBox;
        Position3f swept = Position3f.ZERO;
        for (final int axis : new int[] {1, 0, 2}) { // Y, then X, then Z
            Position3f motion = with(Position3f.ZERO, axis, component(deltaMovement, axis));
            // Boxes are visited from last to first, and each step sees the motion left by the
            // previous one.
            for (int i = collisionBoxes.size() - 1; i >= 0; i--) {
                final Box collisionBox = collisionBoxes.get(i);
                final Overlap overlap = overlap(collisionBox, sliding);
                // A null overlap means the boxes are apart, touching or the obstacle is flat; like
                // overlaps deeper than the slack on their push axis, it goes to clip instead of
                // producing a push.
                if (overlap == null || overlap.depth > component(boundarySlack, overlap.axis)) {
                    motion = clip(collisionBox, sliding, motion);
                    continue;
                }
                contained = true;
                final float previous = component(motion, overlap.axis);
                // Keeps whichever of the current motion and the push goes further in the push
                // direction, so several overlapping boxes give the largest push rather than a sum.
                motion = with(motion, overlap.axis, overlap.amount > 0 ? Math.max(previous, overlap.amount) : Math.min(previous, overlap.amount));
            }
            swept = new Position3f(swept.x() + motion.x(), swept.y() + motion.y(), swept.z() + motion.z());
            sliding = new Box(sliding.minX + motion.x(), sliding.minY + motion.y(), sliding.minZ + motion.z(), sliding.maxX + motion.x(), sliding.maxY + motion.y(), sliding.maxZ + motion.z());
        }
        return contained ? swept : null;
    }

    /**
     * Interpenetration is how far the mover's max passes the obstacle's min, and exterior is how
     * far the obstacle's max passes the mover's min; both must be positive on all three axes. The
     * axis with the smallest of the two wins, and ties keep the lower index. Example on Y:
     * obstacle 0..1 and mover 0.8..1.8 give interpenetration 1.8 and exterior 0.2, so depth is 0.2
     * and an amount of +0.2 lifts the mover onto the top.
     */
    private static Overlap overlap(final Box obstacle, final Box mover) {
        int resolvedAxis = -1;
        float resolvedDepth = Float.MAX_VALUE;
        float resolvedAmount = 0F;
        for (int axis = 0; axis < 3; axis++) {
            if (obstacle.max(axis) <= obstacle.min(axis)) return null;
            final float interpenetration = contactDistance(mover.max(axis) - obstacle.min(axis));
            final float exterior = contactDistance(obstacle.max(axis) - mover.min(axis));
            if (interpenetration <= 0F || exterior <= 0F) return null;
            final float depth = Math.min(interpenetration, exterior);
            if (depth < resolvedDepth) {
                resolvedAxis = axis;
                resolvedDepth = depth;
                resolvedAmount = exterior <= interpenetration ? exterior : -interpenetration;
            }
        }
        return new Overlap(resolvedAxis, resolvedDepth, resolvedAmount);
    }

    private static float component(final Position3f position, final int axis) {
        return switch (axis) {
            case 0 -> position.x();
            case 1 -> position.y();
            default -> position.z();
        };
    }

    private static Position3f with(final Position3f position, final int axis, final float value) {
        return switch (axis) {
            case 0 -> new Position3f(value, position.y(), position.z());
            case 1 -> new Position3f(position.x(), value, position.z());
            default -> new Position3f(position.x(), position.y(), value);
        };
    }

    /**
     * Clipping applies only when the boxes overlap on exactly two axes and are apart or touching
     * on the third; otherwise the motion comes back unchanged. distance is minus the gap, and
     * direction is -1 when the mover lies below the obstacle on that axis. Example: a gap of 0.3
     * with motion +0.5 toward the obstacle gives -0.3 + 0.5 > 0, so that axis is cut to 0.3;
     * motion away, or motion shorter than the gap, passes through.
     */
    public static Position3f clip(final Box obstacle, final Box mover, final Position3f deltaMovement) {
        int axis = -1;
        float distance = 0F;
        float direction = 0F;
        for (int currentAxis = 0; currentAxis < 3; currentAxis++) {
            if (obstacle.max(currentAxis) <= obstacle.min(currentAxis)) return deltaMovement;
            final float before = contactDistance(mover.max(currentAxis) - obstacle.min(currentAxis));
            final float after = contactDistance(obstacle.max(currentAxis) - mover.min(currentAxis));
            if (before > 0F && after > 0F) continue;
            if (axis != -1) return deltaMovement;
            axis = currentAxis;
            distance = before <= 0F ? before : after;
            direction = before <= 0F ? -1F : 1F;
        }
        if (axis == -1) return deltaMovement;
        final float movement = switch (axis) {
            case 0 -> deltaMovement.x();
            case 1 -> deltaMovement.y();
            default -> deltaMovement.z();
        };
        if (distance - movement * direction <= 0F) return deltaMovement;
        final float corrected = distance * direction;
        return switch (axis) {
            case 0 -> new Position3f(corrected, deltaMovement.y(), deltaMovement.z());
            case 1 -> new Position3f(deltaMovement.x(), corrected, deltaMovement.z());
            default -> new Position3f(deltaMovement.x(), deltaMovement.y(), corrected);
        };
    }

    private static float contactDistance(final float distance) {
        return Math.abs(distance) > CONTACT_EPSILON ? distance : 0F;
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {

        private float min(final int axis) {
            return switch (axis) {
                case 0 -> minX;
                case 1 -> minY;
                default -> minZ;
            };
        }

        private float max(final int axis) {
            return switch (axis) {
                case 0 -> maxX;
                case 1 -> maxY;
                default -> maxZ;
            };
        }

    }

    private record Overlap(int axis, float depth, float amount) {
    }

}
