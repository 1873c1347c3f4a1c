/*
 * Builds a list of collision shapes for a requested area, loading only the parts not already
 * covered. A new cache adopts a retained `Snapshot` only when `MovementCollisionQuery.reuses`
 * allows it for the new position; it then refreshes each actor-owned shape against that actor's
 * current movement, dimensions and scale. `gather` extends the shape list and turns it into voxel
 * shapes, `platformLift` scans the same list, and `snapshot` freezes it for the next cache.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.api.model.MovementCollisionQuery;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeMovementSources;
import net.draberia.viabedrock.protocol.model.Position3f;

/// Caches collision shapes for a queried area and reuses a previous snapshot when the position allows it.
///
/// Shapes created from actors keep their owner so their bounds can be recomputed from the actor's
/// current movement and dimensions when the cache is reused.
public final class PhysicalCollisionCache {

    private final Position3f position;
    /**
     * Null until a retained snapshot is adopted or the first `gather` loads something.
     */
    private CollisionContact.Box bounds;
    private final List<Shape> shapes = new ArrayList<>();

    public PhysicalCollisionCache(final Position3f position, final Snapshot retained) {
        this.position = position;
        // Without a usable snapshot, `bounds` stays null and `shapes` stays empty.
        if (retained != null && MovementCollisionQuery.reuses(retained.position, position)) {
            bounds = retained.bounds;
            retained.shapes.forEach(shape -> shapes.add(shape.refresh()));
        }
    }

    /**
     * New shapes are appended and `bounds` becomes the requested area, replacing rather than
     * merging the old bounds. The result holds a voxel shape for every cached shape, not just
     * those inside `area`.
     */
    public List<VoxelShape> gather(final CollisionContact.Box area, final Function<CollisionContact.Box, List<Shape>> load) {
        final List<CollisionContact.Box> missing = MovementCollisionQuery.missing(area, bounds);
        if (!missing.isEmpty()) {
            for (final CollisionContact.Box required : missing) {
                shapes.addAll(load.apply(required));
            }
            bounds = area;
        }
        return shapes.stream().map(shape -> Shapes.create(shape.bounds)).toList();
    }

    /// Returns the largest upward step, up to `reach`, onto a happy ghast shape that overlaps the box
    /// horizontally and starts below its bottom.
    public double platformLift(final AABB box, final double reach) {
        // Shapes without an owner are skipped. For example, with box `minY` 64.0, a ghast shape
        // from 60.0 to 64.4 and a reach of 0.6, the delta is 0.4, so the lift becomes 0.4.
        double lift = 0;
        for (final Shape shape : shapes) {
            if (shape.owner == null || !(shape.owner.actor instanceof HappyGhast)) {
                continue;
            }
            final AABB bounds = shape.bounds;
            final double delta = bounds.maxY - box.minY;
            if (delta > 0 && delta <= reach && bounds.minY < box.minY && bounds.minX < box.maxX
                && bounds.maxX > box.minX && bounds.minZ < box.maxZ && bounds.maxZ > box.minZ) {
                lift = Math.max(lift, delta);
            }
        }
        return lift;
    }

    /**
     * The snapshot's constructor copies `shapes`, so later `gather` calls do not change it.
     */
    public Snapshot snapshot() {
        return new Snapshot(position, bounds, shapes);
    }

    /// A collision shape together with the actor facts needed to recompute it.
    public record Shape(AABB bounds, Owner owner) {
        public static Shape fixed(final AABB bounds) {
            return new Shape(bounds, null);
        }

        /**
         * Starts from the current bounding box and keeps the identity and interpolation, using
         * `EMPTY` when the actor has no movement sources.
         */
        public static Shape actor(final Entity actor) {
            final NativeMovementSources sources = BedrockActorState.movement(actor.getUUID());
            return new Shape(actor.getBoundingBox(), new Owner(actor, actor.level(), actor.getId(), actor.getUUID(),
                BedrockActorState.lifetime(actor.getUUID()),
                sources == null ? NativeMovementSources.Interpolation.EMPTY : sources.interpolation()));
        }

        /**
         * Keeps this shape unchanged when the owner is gone or invalid, data is missing, the
         * lifetime changed, no position is available or `bounds` rejects the values. Otherwise it
         * rebuilds the box from the interpolated position, the scaled width and height and the
         * origin offset.
         */
        private Shape refresh() {
            if (owner == null || !owner.valid()) {
                return this;
            }
            final NativeMovementSources sources = BedrockActorState.movement(owner.uuid);
            final NativeActorBoundsMessage dimensions = BedrockActorState.bounds(owner.uuid);
            final NativeActorMessage.Snapshot metadata = BedrockActorState.state(owner.uuid);
            if (sources == null || dimensions == null || metadata == null || dimensions.width() == null || dimensions.height() == null ||
                !sources.command().lifetime().equals(owner.lifetime)) {
                return this;
            }
            final Position3f position = sources.position(owner.interpolation);
            if (position == null) {
                return this;
            }
            final CollisionContact.Box box;
            try {
                box = NativeMovementSources.bounds(position,
                    NativeActorBoundsMessage.scaledDimension(dimensions.width(), metadata.scale()),
                    NativeActorBoundsMessage.scaledDimension(dimensions.height(), metadata.scale()),
                    sources.command().originOffset());
            } catch (final IllegalArgumentException ignored) {
                return this;
            }
            return new Shape(new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()), owner);
        }
    }

    /// Identity facts revalidated before an actor's shape is recomputed.
    public record Owner(Entity actor, Level level, int id, UUID uuid, UUID lifetime,
                        NativeMovementSources.Interpolation interpolation) {
        /**
         * Applies the same identity checks as `PhysicalActorState.valid` but with no host
         * exemption, so the level must still map the id to this actor.
         */
        private boolean valid() {
            return !actor.isRemoved() && actor.level() == level && actor.getId() == id &&
                actor.getUUID().equals(uuid) && level.getEntity(id) == actor &&
                Objects.equals(BedrockActorState.liveLifetime(uuid), lifetime);
        }
    }

    public record Snapshot(Position3f position, CollisionContact.Box bounds, List<Shape> shapes) {
        public Snapshot {
            shapes = List.copyOf(shapes);
        }
    }
}
