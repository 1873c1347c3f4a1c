package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * One locator bar waypoint. position is null until the server sends one; actorUniqueId ties the
 * waypoint to an actor whose live position the client may follow when clientPositionAuthority is
 * set.
 */
public record LocatorBarWaypoint(boolean visible, WorldPosition position, String texture, IconSize size, int color,
                                 boolean clientPositionAuthority, Long actorUniqueId) {

    public static final LocatorBarWaypoint EMPTY = new LocatorBarWaypoint(false, null, "", new IconSize(1.0F, 1.0F), -1, false, null);

    public record WorldPosition(Position3f position) {
    }

    public record IconSize(float width, float height) {
    }
}
