/*
 * Immutable record of one locator bar change: its group, its action code, and a bit mask saying
 * which of the nullable fields carry values for LocatorBarState to merge.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.UUID;

import net.draberia.viabedrock.api.model.LocatorBarWaypoint;

public record LocatorBarUpdate(UUID group, int flags, Boolean visible, LocatorBarWaypoint.WorldPosition position, String texture, LocatorBarWaypoint.IconSize size, Integer color, Boolean clientPositionAuthority, Long actorUniqueId, int action) {

    /**
     * One bit per field; merge tests each with a bitwise and.
     */
    public static final int POSITION = 1;
    public static final int VISIBILITY = 1 << 1;
    public static final int TEXTURE = 1 << 2;
    public static final int ICON_SIZE = 1 << 3;
    public static final int COLOR = 1 << 4;
    public static final int CLIENT_POSITION_AUTHORITY = 1 << 5;
    /**
     * All six bits, 63; an ADD is accepted only with exactly this mask.
     */
    public static final int ALL_FIELDS = POSITION | VISIBILITY | TEXTURE | ICON_SIZE | COLOR | CLIENT_POSITION_AUTHORITY;
    public static final int NONE = 0;
    /**
     * Action codes; LocatorBarState ignores any other value.
     */
    public static final int ADD = 1;
    public static final int REMOVE = 2;
    public static final int UPDATE = 3;

}
