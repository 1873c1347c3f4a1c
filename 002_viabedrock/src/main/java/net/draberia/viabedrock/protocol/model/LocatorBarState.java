/*
 * Tracks locator bar waypoints by group UUID and folds packets of add, remove and update records
 * into them, reporting the resulting states to an observer. The batch apply passes each record in
 * order to the single-update apply, which edits the map, and merge builds the new waypoint from
 * the old one plus the update's flagged fields. The map changes only through the two apply methods
 * and clear.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;

public final class LocatorBarState {

    /**
     * Insertion order is kept, so snapshots list groups in the order they were first added; an
     * UPDATE puts onto an existing key and does not move it.
     */
    private final Map<UUID, LocatorBarWaypoint> waypoints = new LinkedHashMap<>();

    /**
     * Read-only view backed by the live map, so it shows later changes.
     */
    public Map<UUID, LocatorBarWaypoint> waypoints() {
        return Collections.unmodifiableMap(this.waypoints);
    }

    /**
     * Applies a packet's updates in order and emits a snapshot once the batch has changed something. When a group removed earlier
     * in the batch is added again with all fields, the state before that re-add is emitted first.
     */
    public boolean apply(final LocatorBarUpdate[] updates, final Consumer<LocatorBarSnapshot> observer) {
        // changed covers the whole batch; pending only covers changes made since the last snapshot
        // was emitted.
        boolean changed = false;
        boolean pending = false;
        // Groups removed since the last emitted snapshot.
        final Set<UUID> removedThisBatch = new HashSet<>();
        for (final LocatorBarUpdate update : updates) {
            // Example: for [REMOVE g, ADD g with ALL_FIELDS], the REMOVE records g, so at the ADD
            // a snapshot without g is emitted, then the ADD is applied and the closing snapshot
            // holds the new g: two snapshots in all. A partial-flag ADD never matches here.
            if (update.action() == LocatorBarUpdate.ADD && update.flags() == LocatorBarUpdate.ALL_FIELDS && removedThisBatch.contains(update.group())) {
                // Re-adding a group removed in this batch starts a new snapshot.
                observer.accept(new LocatorBarSnapshot(this.waypoints));
                // The state just emitted must not be emitted again, so both trackers are reset.
                removedThisBatch.clear();
                pending = false;
            }
            // Rejected records, such as a duplicate ADD or an UPDATE that changes nothing, leave
            // pending untouched.
            if (this.apply(update)) {
                changed = true;
                pending = true;
                if (update.action() == LocatorBarUpdate.REMOVE) {
                    removedThisBatch.add(update.group());
                }
            }
        }
        // If no record took effect, the observer is not called at all.
        if (pending) {
            observer.accept(new LocatorBarSnapshot(this.waypoints));
        }
        return changed;
    }

    /**
     * Returns true only when the map changed: ADD needs an absent group and flags exactly
     * ALL_FIELDS, REMOVE needs a present group, UPDATE needs a present group and a merged value
     * that differs; any other action code returns false.
     */
    public boolean apply(final LocatorBarUpdate update) {
        final LocatorBarWaypoint previous = this.waypoints.get(update.group());
        switch (update.action()) {
            case LocatorBarUpdate.ADD -> {
                if (previous != null || update.flags() != LocatorBarUpdate.ALL_FIELDS) return false;
                // ADD takes the actor id from the update, while UPDATE keeps the stored one, so
                // the actor id is fixed from the add onward.
                this.waypoints.put(update.group(), merge(LocatorBarWaypoint.EMPTY, update, update.actorUniqueId()));
                return true;
            }
            case LocatorBarUpdate.REMOVE -> {
                return this.waypoints.remove(update.group()) != null;
            }
            case LocatorBarUpdate.UPDATE -> {
                if (previous == null) return false;
                final LocatorBarWaypoint next = merge(previous, update, previous.actorUniqueId());
                // Equal results are dropped, so a repeated UPDATE produces no snapshot.
                if (next.equals(previous)) return false;
                this.waypoints.put(update.group(), next);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public void clear() {
        this.waypoints.clear();
    }

    /**
     * Starts from every field of previous and overwrites only those whose flag bit is set. A null
     * color becomes -1 and a null texture becomes "", and a null client position authority keeps
     * the old value. Example: flags POSITION|COLOR (17) with a position p and a null color give
     * position p, color -1, and the rest from previous.
     */
    private static LocatorBarWaypoint merge(final LocatorBarWaypoint previous, final LocatorBarUpdate update, final Long actorId) {
        final int flags = update.flags();
        LocatorBarWaypoint.WorldPosition position = previous.position();
        int color = previous.color();
        boolean visible = previous.visible();
        String texture = previous.texture();
        LocatorBarWaypoint.IconSize iconSize = previous.size();
        boolean clientPositionAuthority = previous.clientPositionAuthority();
        // A flagged field that must not be null stops merging; fields merged before it are kept.
        fields:
        {
            // The order matters: with ALL_FIELDS and a null visibility, position and color are
            // already merged, while texture, icon size and authority keep their previous values.
            if ((flags & LocatorBarUpdate.POSITION) != 0) {
                if (update.position() == null) break fields;
                position = update.position();
            }
            if ((flags & LocatorBarUpdate.COLOR) != 0) {
                color = update.color() == null ? -1 : update.color();
            }
            if ((flags & LocatorBarUpdate.VISIBILITY) != 0) {
                if (update.visible() == null) break fields;
                visible = update.visible();
            }
            if ((flags & LocatorBarUpdate.TEXTURE) != 0) {
                texture = update.texture() == null ? "" : update.texture();
            }
            if ((flags & LocatorBarUpdate.ICON_SIZE) != 0) {
                if (update.size() == null) break fields;
                iconSize = update.size();
            }
            if ((flags & LocatorBarUpdate.CLIENT_POSITION_AUTHORITY) != 0 && update.clientPositionAuthority() != null) {
                clientPositionAuthority = update.clientPositionAuthority();
            }
        }

        // The actor id comes from the caller rather than the update, so each action picks its own
        // source.
        return new LocatorBarWaypoint(visible, position, texture, iconSize, color, clientPositionAuthority, actorId);
    }

}
