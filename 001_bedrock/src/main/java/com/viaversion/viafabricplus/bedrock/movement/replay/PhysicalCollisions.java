/*
 * Routes an entity's collision step through a per-actor collision cache while physical replay or
 * recording covers that actor, and calls the vanilla collision code unchanged otherwise. collide
 * caps the requested delta and publishes a Move in a thread-local for the length of the vanilla
 * call. While that call runs, the hooks axisOrder, processesZeroRequests, recover, active and
 * collect read the Move. sneakSupport must be called on the same thread before collide to arm edge
 * support for that actor's next move, and collide always consumes that flag. Shapes come from the
 * cache, which is given fetch to read colliding entities, unloaded-chunk walls, a floor below the
 * world, block shapes and the world border for a region.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.google.common.collect.ImmutableList;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.BedrockAirMovement;
import com.viaversion.viafabricplus.bedrock.movement.BedrockCollisionContacts;
import com.viaversion.viafabricplus.bedrock.movement.BedrockSneakSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.api.model.MovementCollisionQuery;
import net.draberia.viabedrock.api.model.MovementCollisionWorld;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class PhysicalCollisions {
    /**
     * The move whose collision is in progress on this thread; a nested collide saves and later
     * restores the outer move.
     */
    private static final ThreadLocal<Move> CURRENT = new ThreadLocal<>();
    /**
     * Number of collide calls in progress across all threads; current() returns null without
     * reading the thread-local when this is zero.
     */
    private static final AtomicInteger MOVES = new AtomicInteger();
    /**
     * Entity armed by sneakSupport for edge support on its next collide on this thread; collide
     * clears it whether or not the entity matches.
     */
    private static final ThreadLocal<Entity> SNEAK_SUPPORT = new ThreadLocal<>();
    /**
     * Axis order handed to vanilla for native moves: vertical first, then X, then Z.
     */
    private static final ImmutableList<Direction.Axis> NATIVE_AXIS_ORDER = ImmutableList.of(
        Direction.Axis.Y,
        Direction.Axis.X,
        Direction.Axis.Z
    );
    /**
     * Value passed to the cache's platform lift query; a positive result replaces the vertical
     * part of a local player's non-rising move.
     */
    public static final double PLATFORM_LIFT = 0.25;

    private PhysicalCollisions() {
    }

    /**
     * Returns whatever original produces for the adjusted request; an actor with no collision
     * cache goes straight to original with its unaltered delta.
     */
    public static Vec3 collide(Entity actor, Vec3 requested, Function<Vec3, Vec3> original) {
        PhysicalCollisionCache cache = PhysicalReplayContext.collisions(actor);
        if (cache == null) return original.apply(requested);
        // A capped motion replaces the requested delta, and the collision query follows the capped motion.
        Position3f motion = position(requested);
        Position3f capped = MovementCollisionQuery.cap(motion);
        // Identity comparison: if cap returns the same Position3f, the double-precision request is
        // kept; any other result becomes the new delta at float precision.
        Vec3 effective = capped == motion ? requested : new Vec3(capped.x(), capped.y(), capped.z());
        Move previous = CURRENT.get();
        // The query box is built from the body, the capped motion and the step height, so collect
        // gathers shapes along the capped path. Both flags are false for anything but a local
        // player: nativeOrder follows Bedrock air movement, and nativeAxes also holds while
        // swimming natively.
        CURRENT.set(new Move(
            actor,
            cache,
            MovementCollisionQuery.bounds(box(actor.getBoundingBox()), capped, actor.maxUpStep()),
            actor instanceof LocalPlayer player && BedrockAirMovement.applies(player),
            actor instanceof LocalPlayer player && (BedrockAirMovement.applies(player) || swimmingNatively(player))
        ));
        // Incremented before the try so the decrement in finally always pairs with it.
        MOVES.incrementAndGet();
        try {
            // Gather the collisions once before handing the move to vanilla.
            List<VoxelShape> colliders = collect(actor.level());
            // The flag is read and cleared before use, so an arming applies to at most one collide
            // and never carries over to a later move on this thread.
            boolean sneak = SNEAK_SUPPORT.get() == actor;
            SNEAK_SUPPORT.remove();
            Vec3 request = sneak ? supported(actor, effective, capped, colliders) : effective;
            // Only a local player whose request is not rising can be lifted; e.g. a request of
            // (0.1, -0.08, 0) with a cache lift of 0.25 becomes (0.1, 0.25, 0), keeping the
            // horizontal motion.
            double lift = actor instanceof LocalPlayer
                && request.y <= 0.0
                ? cache.platformLift(actor.getBoundingBox(), PLATFORM_LIFT)
                : 0.0;
            return original.apply(lift > 0.0 ? new Vec3(request.x, lift, request.z) : request);
        } finally {
            // Restoring the outer move instead of clearing it keeps the enclosing move visible to
            // its remaining hooks after a nested collide returns.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
            MOVES.decrementAndGet();
        }
    }

    /**
     * Clears any earlier arming, then returns false when the actor has no collision cache.
     * Otherwise it arms support only if admitted and returns true.
     */
    public static boolean sneakSupport(Entity actor, boolean admitted) {
        SNEAK_SUPPORT.remove();
        if (PhysicalReplayContext.collisions(actor) == null) return false;
        if (admitted) SNEAK_SUPPORT.set(actor);
        return true;
    }

    /**
     * Vanilla's own order is returned unless a collide whose move has nativeAxes is running on
     * this thread.
     */
    public static ImmutableList<Direction.Axis> axisOrder(ImmutableList<Direction.Axis> java) {
        Move move = current();
        return move == null || !move.nativeAxes ? java : NATIVE_AXIS_ORDER;
    }

    private static Move current() {
        return MOVES.get() == 0 ? null : CURRENT.get();
    }

    /**
     * True only inside a collide whose move has nativeOrder, that is Bedrock air movement for a
     * local player.
     */
    public static boolean processesZeroRequests() {
        Move move = current();
        return move != null && move.nativeOrder;
    }

    // Penetration recovery only runs for moves that use the native collision order.
    public static Vec3 recover(Vec3 requested, AABB body, List<VoxelShape> shapes) {
        // Null signals that no recovery applies to the current move.
        return processesZeroRequests() ? BedrockCollisionContacts.recover(requested, body, shapes) : null;
    }

    private static Vec3 supported(Entity actor, Vec3 effective, Position3f request, List<VoxelShape> shapes) {
        // Applies Bedrock's sneak edge support to the horizontal request using the gathered colliders.
        List<CollisionContact.Box> colliders = new ArrayList<>();
        if (shapes != null) {
            for (VoxelShape shape : shapes) {
                shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> colliders.add(new CollisionContact.Box(
                    (float) minX,
                    (float) minY,
                    (float) minZ,
                    (float) maxX,
                    (float) maxY,
                    (float) maxZ
                )));
            }
        }
        // The helper sees the capped horizontal request at float precision, not the
        // double-precision effective one.
        BedrockSneakSupport.Result result = BedrockSneakSupport.adjust(
            box(actor.getBoundingBox()),
            actor.maxUpStep(),
            request.x(),
            request.z(),
            colliders
        );
        // A cleared axis also zeroes the actor's stored velocity on that axis, so the stop lasts
        // past this move; vertical velocity is untouched.
        if (result.clearMotionX() || result.clearMotionZ()) {
            Vec3 motion = actor.getDeltaMovement();
            actor.setDeltaMovement(
                result.clearMotionX() ? 0.0 : motion.x,
                motion.y,
                result.clearMotionZ() ? 0.0 : motion.z
            );
        }
        // Float equality with the capped request decides each axis; e.g. a capped x of 0.3
        // returned as 0.0 yields x 0.0, while an unchanged z keeps effective.z.
        return new Vec3(
            // Keep the effective axis unless sneak support changed it.
            result.x() == request.x() ? effective.x : result.x(),
            effective.y,
            result.z() == request.z() ? effective.z : result.z()
        );
    }

    /**
     * True while a collide for this exact entity, compared by reference, is in progress.
     */
    public static boolean active(Entity actor) {
        Move move = current();
        return move != null && move.actor == actor;
    }

    /**
     * Shapes are supplied only while a move is running and only for the mover's own level;
     * otherwise the result is null. The cache answers the move's query box, using fetch as its
     * source for regions.
     */
    public static List<VoxelShape> collect(Level level) {
        Move move = current();
        return move == null || move.actor.level() != level
            ? null
            : move.cache.gather(move.query, region -> fetch(move.actor, region));
    }

    /**
     * Builds the shape list for one region in a fixed order: colliding entities, walls for
     * unloaded chunks, a floor below the world's minimum Y, block collision shapes, then the world
     * border. Entities are added as actor shapes and everything else as fixed boxes.
     */
    private static List<PhysicalCollisionCache.Shape> fetch(Entity actor, CollisionContact.Box region) {
        Level level = actor.level();
        AABB bounds = box(region);
        List<PhysicalCollisionCache.Shape> boxes = new ArrayList<>();
        // Entities the actor can collide with inside the slightly inflated region.
        for (Entity collider : level.getEntities(
            actor,
            bounds.inflate(1e-07),
            EntitySelector.NO_SPECTATORS.and(actor::canCollideWith)
        )) {
            boxes.add(PhysicalCollisionCache.Shape.actor(collider));
        }
        // This column test passes chunk coordinates directly, while the block walk below receives
        // block coordinates and shifts them by 4; e.g. block x 37 lies in chunk 2.
        MovementCollisionWorld.unloaded(region, (x, z) -> loaded(level, x, z), shape -> boxes.add(
            PhysicalCollisionCache.Shape.fixed(box(shape))
        ));
        CollisionContact.Box below = MovementCollisionWorld.belowWorld(region, level.getMinY());
        // Added only when the helper returns a box for the region.
        if (below != null) boxes.add(PhysicalCollisionCache.Shape.fixed(box(below)));
        // One context and one mutable position are reused for every block in the walk; each shape
        // is moved from block-local to world coordinates before copying.
        CollisionContext context = CollisionContext.of(actor);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        MovementCollisionWorld.blocks(
            region,
            level.getMinY(),
            level.getMaxY(),
            (x, z) -> loaded(level, x >> 4, z >> 4),
            (x, y, z) -> {
                position.set(x, y, z);
                BlockState block = level.getBlockState(position);
                copy(
                    block.getCollisionShape(level, position, context).move(x, y, z),
                    boxes
                );
            }
        );
        WorldBorder border = level.getWorldBorder();
        // The border's shape is added only when the actor is close to the border within the
        // region.
        if (border.isInsideCloseToBorder(actor, bounds)) copy(border.getCollisionShape(), boxes);
        return boxes;
    }

    private static boolean loaded(Level level, int x, int z) {
        // Checks without loading, because of the false argument, and counts only chunks at FULL
        // status.
        return level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    /**
     * Each box of a shape becomes its own fixed entry, so a compound block shape adds several.
     */
    private static void copy(VoxelShape shape, List<PhysicalCollisionCache.Shape> target) {
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> target.add(
            PhysicalCollisionCache.Shape.fixed(
                new AABB(minX, minY, minZ, maxX, maxY, maxZ)
            )
        ));
    }

    /**
     * Narrows to float for the Bedrock model; package-visible so the replay context can seed a
     * cache from an entity's position.
     */
    static Position3f position(Vec3 position) {
        return new Position3f((float) position.x, (float) position.y, (float) position.z);
    }

    private static AABB box(CollisionContact.Box box) {
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    private static CollisionContact.Box box(AABB box) {
        return new CollisionContact.Box(
            (float) box.minX,
            (float) box.minY,
            (float) box.minZ,
            (float) box.maxX,
            (float) box.maxY,
            (float) box.maxZ
        );
    }

    /**
     * The camera check goes through the replay context, so during a replayed step the recorded
     * camera stands in for the live one.
     */
    private static boolean swimmingNatively(LocalPlayer player) {
        // Only the camera player swimming in water on a Bedrock connection uses the native axis order.
        return BedrockInputPermissions.isBedrockConnection()
            && player.isInWater()
            && !player.isInLava()
            && !player.getAbilities().flying
            && !player.isPassenger()
            && !player.isFallFlying()
            && PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player;
    }

    /**
     * State of one collide call: the mover, its cache, the query box over the capped path, and the
     * two ordering flags read by the hooks.
     */
    private record Move(Entity actor, PhysicalCollisionCache cache, CollisionContact.Box query, boolean nativeOrder, boolean nativeAxes) {
    }
}
