package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The region a move gathers collision shapes from, and which parts of it are not gathered yet.
 */
public final class MovementCollisionQuery {

    /**
     * A move never travels further than this on one axis in one tick, which keeps the gathered
     * region bounded.
     */
    private static final float MAX_AXIS_MOTION = 16F;
    private static final float MARGIN = 1.0E-7F;

    private MovementCollisionQuery() {
    }

    /**
     * Clamps each axis to MAX_AXIS_MOTION, returning the same instance when nothing was clamped.
     */
    public static Position3f cap(final Position3f motion) {
        final float x = Math.clamp(motion.x(), -MAX_AXIS_MOTION, MAX_AXIS_MOTION);
        final float y = Math.clamp(motion.y(), -MAX_AXIS_MOTION, MAX_AXIS_MOTION);
        final float z = Math.clamp(motion.z(), -MAX_AXIS_MOTION, MAX_AXIS_MOTION);
        return x == motion.x() && y == motion.y() && z == motion.z() ? motion : new Position3f(x, y, z);
    }

    /**
     * The body swept by the motion, raised by the step height so a step-up finds its shapes too.
     */
    public static CollisionContact.Box bounds(final CollisionContact.Box body, final Position3f motion, final float stepHeight) {
        return new CollisionContact.Box(
            body.minX() + Math.min(0F, motion.x()) - MARGIN,
            body.minY() + Math.min(0F, motion.y()) - MARGIN,
            body.minZ() + Math.min(0F, motion.z()) - MARGIN,
            body.maxX() + Math.max(0F, motion.x()) + MARGIN,
            body.maxY() + Math.max(0F, motion.y()) + Math.max(0F, stepHeight) + MARGIN,
            body.maxZ() + Math.max(0F, motion.z()) + MARGIN
        );
    }

    /**
     * Shapes gathered at a position stay valid for another move from exactly that position.
     */
    public static boolean reuses(final Position3f retained, final Position3f position) {
        return retained.equals(position);
    }

    /**
     * The parts of area outside loaded, as at most six boxes; all of area when nothing is loaded
     * or the two do not overlap, and none when loaded covers it.
     */
    public static List<CollisionContact.Box> missing(final CollisionContact.Box area, final CollisionContact.Box loaded) {
        if (loaded == null || loaded.minX() >= area.maxX() || loaded.maxX() <= area.minX() || loaded.minY() >= area.maxY()
            || loaded.maxY() <= area.minY() || loaded.minZ() >= area.maxZ() || loaded.maxZ() <= area.minZ()) {
            return List.of(area);
        }
        final List<CollisionContact.Box> missing = new ArrayList<>();
        // Slabs along x first, then y within the x overlap, then z within both overlaps.
        final float minX = Math.max(area.minX(), loaded.minX());
        final float maxX = Math.min(area.maxX(), loaded.maxX());
        final float minY = Math.max(area.minY(), loaded.minY());
        final float maxY = Math.min(area.maxY(), loaded.maxY());
        if (area.minX() < minX) missing.add(new CollisionContact.Box(area.minX(), area.minY(), area.minZ(), minX, area.maxY(), area.maxZ()));
        if (maxX < area.maxX()) missing.add(new CollisionContact.Box(maxX, area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ()));
        if (area.minY() < minY) missing.add(new CollisionContact.Box(minX, area.minY(), area.minZ(), maxX, minY, area.maxZ()));
        if (maxY < area.maxY()) missing.add(new CollisionContact.Box(minX, maxY, area.minZ(), maxX, area.maxY(), area.maxZ()));
        if (area.minZ() < loaded.minZ()) missing.add(new CollisionContact.Box(minX, minY, area.minZ(), maxX, maxY, loaded.minZ()));
        if (loaded.maxZ() < area.maxZ()) missing.add(new CollisionContact.Box(minX, minY, loaded.maxZ(), maxX, maxY, area.maxZ()));
        return missing;
    }

}
