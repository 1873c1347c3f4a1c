/*
 * Follows block placements to find a straight line the player is building and steers later aims
 * onto its next cell. attempted must be called after each placement try to update the line. select
 * or lineHit then rewrite the aim for the next placement. clear resets everything.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks consecutive block placements and, once two adjacent placements
 * succeeded, continues them as a line in the observed direction.
 */
public final class BlockPlacementPath {
    /**
     * Last placed target, or a target outside the height range.
     */
    private BlockPos previous;
    /**
     * Next cell of the line, or null while no line is active.
     */
    private BlockPos next;
    private Direction direction;
    /**
     * Set after any successful placement and stays set until clear.
     */
    private boolean succeeded;

    public void attempted(
        final BlockPos target,
        final boolean placed,
        final boolean outsideHeight,
        final boolean sneaking
    ) {
        // A line starts only after a success, and only when the new target is exactly one block
        // from the previous one. That makes the offset a unit vector, so getNearest yields its
        // exact direction.
        if (!sneaking && next == null && succeeded && previous != null && previous.distManhattan(target) == 1) {
            direction = Direction.getNearest(target.subtract(previous), Direction.UP);
            next = target.immutable();
        }

        // The line advances one step only when its expected cell was actually placed.
        if (!sneaking && placed && target.equals(next)) {
            next = target.relative(direction);
        }

        if (placed || outsideHeight) {
            // A try outside the height range still moves the anchor, so the next line check
            // measures from it.
            previous = target.immutable();
        }
        succeeded |= placed;
    }

    public boolean active() {
        return next != null;
    }

    public BlockHitResult select(
        final Vec3 eye,
        final BlockHitResult aim,
        final Vec3 placementMotion,
        final boolean sneaking
    ) {
        // While a line is active the aim is replaced outright; a null return means the ray missed
        // the next cell.
        if (next != null) return lineHit(eye, aim);

        // Without a line, placement motion picks the face after a first success. Sneaking keeps
        // the aimed block, and otherwise the previous placement is used.
        final Direction face = succeeded ? motionFace(placementMotion) : null;
        return face == null
            ? aim
            : aim.withPosition(sneaking ? aim.getBlockPos() : previous).withDirection(face);
    }

    /**
     * Returns a hit against the block supporting the next cell of the line when the ray
     * crosses that cell, otherwise null.
     */
    public BlockHitResult lineHit(final Vec3 eye, final HitResult aim) {
        if (next == null || !intersects(next, eye, aim.getLocation())) return null;

        final BlockPos support = next.relative(direction.getOpposite());
        // A real block hit keeps its other fields; any other hit type becomes a new hit at the ray
        // end that is not inside.
        return aim instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK
            ? block.withPosition(support).withDirection(direction)
            : new BlockHitResult(aim.getLocation(), direction, support, false);
    }

    static Direction motionFace(final Vec3 movement) {
        final float x = (float) movement.x;
        final float y = (float) movement.y;
        final float z = (float) movement.z;
        // Squared speed at or below 0.01, that is 0.1 per tick, gives no face.
        if (x * x + y * y + z * z <= 0.01F) return null;

        final float absX = Math.abs(x);
        final float absY = Math.abs(y);
        final float absZ = Math.abs(z);
        if (absY > absX && absY > absZ) {
            return y > 0f ? Direction.UP : Direction.DOWN;
        }
        if (absX > absY && absX > absZ) {
            return x > 0f ? Direction.EAST : Direction.WEST;
        }
        // Ties fall through to Z. For example x = 1, z = 1 gives SOUTH, and equal x and y with z =
        // 0 gives NORTH.
        return z > 0f ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Separating-axis test of the segment from eye to hit against the unit box at target. It uses
     * the segment's half-length and its midpoint relative to the box centre.
     */
    static boolean intersects(final BlockPos target, final Vec3 eye, final Vec3 hit) {
        final float startX = (float) eye.x;
        final float startY = (float) eye.y;
        final float startZ = (float) eye.z;
        final float deltaX = ((float) hit.x - startX) * 0.5F;
        final float deltaY = ((float) hit.y - startY) * 0.5F;
        final float deltaZ = ((float) hit.z - startZ) * 0.5F;
        final float minimumX = target.getX();
        final float minimumY = target.getY();
        final float minimumZ = target.getZ();
        final float maximumX = minimumX + 1f;
        final float maximumY = minimumY + 1f;
        final float maximumZ = minimumZ + 1f;
        final float extentX = (maximumX - minimumX) * 0.5F;
        final float extentY = (maximumY - minimumY) * 0.5F;
        final float extentZ = (maximumZ - minimumZ) * 0.5F;
        final float centerX = startX + deltaX - (maximumX + minimumX) * 0.5F;
        final float centerY = startY + deltaY - (maximumY + minimumY) * 0.5F;
        final float centerZ = startZ + deltaZ - (maximumZ + minimumZ) * 0.5F;
        final float absDeltaX = Math.abs(deltaX);
        final float absDeltaY = Math.abs(deltaY);
        final float absDeltaZ = Math.abs(deltaZ);
        // The box's face axes: the segment misses when its midpoint is further than the box's
        // half-extent plus the segment's half-projection.
        if (Math.abs(centerX) > extentX + absDeltaX
            || Math.abs(centerY) > extentY + absDeltaY
            || Math.abs(centerZ) > extentZ + absDeltaZ) {
            return false;
        }

        // The three cross-product axes, each with a small tolerance so grazing rays along an edge
        // still count.
        return Math.abs(deltaY * centerZ - deltaZ * centerY)
            <= absDeltaY * extentZ + absDeltaZ * extentY + 0.0001F
            && Math.abs(deltaZ * centerX - deltaX * centerZ)
            <= absDeltaZ * extentX + absDeltaX * extentZ + 0.0001F
            && Math.abs(deltaX * centerY - deltaY * centerX)
            <= absDeltaX * extentY + absDeltaY * extentX + 0.0001F;
    }

    public void clear() {
        previous = null;
        next = null;
        direction = null;
        succeeded = false;
    }
}
