package com.viaversion.viafabricplus.bedrock.hud;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Eases each waypoint's shown position towards its target, so icons glide instead of jumping
 * between updates. A target far from where the icon is shown is taken at once.
 */
final class LocatorBarMotion {
    /** How fast the gap closes: after t seconds exp(-RATE * t) of it remains. */
    private static final double RATE = 10.0D;
    private static final double SNAP_DISTANCE_SQUARED = 64.0D * 64.0D;
    private final Map<UUID, Vec3> shown = new HashMap<>();

    void retain(final Set<UUID> waypoints) {
        shown.keySet().retainAll(waypoints);
    }

    /**
     * Returns where to show the waypoint now, or null while it has no target (hidden or without a
     * position), which also forgets it.
     */
    Vec3 advance(final UUID id, final Vec3 target, final Vec3 observer, final float seconds) {
        if (target == null) {
            shown.remove(id);
            return null;
        }
        final Vec3 previous = shown.get(id);
        final Vec3 next;
        if (previous == null || previous.distanceToSqr(target) > SNAP_DISTANCE_SQUARED) {
            next = target;
        } else {
            final double keep = Math.exp(-RATE * Math.max(0.0F, seconds));
            next = target.add(previous.subtract(target).scale(keep));
        }
        shown.put(id, next);
        return next;
    }

    void clear() {
        shown.clear();
    }
}
