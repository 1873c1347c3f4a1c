/*
 * Tracks whether the local player's ridden boat or horse may be predicted on this client and
 * samples its position once per frame. begin binds a packet listener, accept stores the newest
 * server context, sample and predicts check the ridden entity against that context and an actor
 * snapshot, and end drops the binding. Calls made with any other listener than the bound one are
 * ignored or answered with null, so an old connection cannot touch a newer one's state.
 */
package com.viaversion.viafabricplus.bedrock.input;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.jetbrains.annotations.Nullable;

final class VehiclePredictionSession {
    private ClientPacketListener owner;
    private VehiclePredictionContext context;
    /**
     * Highest frame that produced a sample; -1 means none yet, so frame 0 is the first that can be
     * accepted.
     */
    private long lastFrame = -1;

    void begin(final ClientPacketListener owner) {
        // Rebinding to the same listener keeps the stored context and frame counter; only a
        // different listener resets them.
        if (this.owner != owner) {
            this.owner = owner;
            this.context = null;
            this.lastFrame = -1;
        }
    }

    void end(final ClientPacketListener owner) {
        // A listener that no longer owns the session cannot clear the state of the one that does.
        if (this.owner == owner) {
            this.owner = null;
            this.context = null;
            this.lastFrame = -1;
        }
    }

    boolean accept(final ClientPacketListener owner, final VehiclePredictionContext context) {
        if (this.owner != owner) return false;
        // A context with an equal or older epoch is dropped unless it equals the stored one; e.g.
        // with epoch 5 stored, a different context at epoch 5 is rejected, while one at epoch 6 is
        // taken.
        if (this.context != null && context.epoch() <= this.context.epoch() && !context.equals(this.context)) {
            return false;
        }

        // True when the vehicle identity differs from the previous one, including a first context
        // after binding that names a vehicle, since the previous vehicle then counts as null.
        final boolean vehicleChanged = !Objects.equals(
            this.context == null ? null : this.context.vehicle(),
            context.vehicle()
        );
        this.context = context;
        return vehicleChanged;
    }

    @Nullable
    VehiclePredictionContext context(final ClientPacketListener owner) {
        return this.owner == owner ? this.context : null;
    }

    @Nullable
    VehiclePrediction sample(
        final ClientPacketListener owner,
        final LocalPlayer player,
        final NativeActorMessage.@Nullable Snapshot actor,
        final long frame
    ) {
        // Frames must rise strictly; lastFrame advances only when a sample is returned, so a frame
        // number rejected further down can still be sampled later.
        if (frame < 0 || frame <= lastFrame) return null;

        final Entity vehicle = this.controlled(owner, player, actor);
        if (vehicle == null) return null;

        final Vec3 movement = vehicle.getDeltaMovement();
        // Coordinates are narrowed to float; NaN and values outside float range turn non-finite
        // and abort the sample.
        final Position3f position = finitePosition(vehicle.getX(), vehicle.getY(), vehicle.getZ());
        final Position3f velocity = finitePosition(movement.x, movement.y, movement.z);
        if (
            position == null
                || velocity == null
                || !player.level().hasChunkAt(BlockPos.containing(position.x(), position.y(), position.z()))
        ) {
            return null;
        }

        lastFrame = frame;
        return new VehiclePrediction(
            frame, this.context, position, velocity, vehicle.verticalCollision);
    }

    boolean predicts(
        final ClientPacketListener owner,
        final LocalPlayer player,
        final NativeActorMessage.@Nullable Snapshot actor,
        final @Nullable Entity vehicle
    ) {
        return vehicle != null && this.controlled(owner, player, actor) == vehicle;
    }

    private @Nullable Entity controlled(
        final ClientPacketListener owner,
        final LocalPlayer player,
        final NativeActorMessage.@Nullable Snapshot actor
    ) {
        if (this.owner == null || this.owner != owner || this.context == null || this.context.vehicle() == null || !player.isAlive() || player.isSpectator()) return null;
        final Entity vehicle = player.getVehicle();
        // A null vehicle fails the instanceof test here, so a player riding nothing returns null
        // before the identity checks read its id.
        if (
            !(vehicle instanceof AbstractBoat || vehicle instanceof AbstractHorse)
                || vehicle != player.getRootVehicle()
                || vehicle.getControllingPassenger() != player
                || !vehicle.isLocalInstanceAuthoritative()
                || !vehicle.isAlive()
                || vehicle.level() != player.level()
                || player.level().getEntity(vehicle.getId()) != vehicle
                || !player.level().hasChunkAt(player.blockPosition())
                || !player.level().hasChunkAt(vehicle.blockPosition())
        ) {
            return null;
        }

        final VehiclePredictionContext.Identity vehicleId = this.context.vehicle();
        // The Java entity and the actor snapshot must both match every part of the context's
        // identity; horses also need the tamed and saddled flags, while boats need none because
        // the && binds only to the horse test.
        if (
            vehicle.getId() != vehicleId.javaId()
                || !vehicle.getUUID().equals(vehicleId.javaUuid())
                || actor == null
                || !actor.uuid().equals(vehicleId.javaUuid())
                || !actor.lifetime().equals(vehicleId.lifetime())
                || actor.runtimeId() != vehicleId.runtimeId()
                || actor.uniqueId() == null
                || actor.uniqueId().longValue() != vehicleId.uniqueId()
                || vehicle instanceof AbstractHorse
                && (!actor.flags().contains(ActorFlags.TAMED)
                || !actor.flags().contains(ActorFlags.SADDLED))
        ) {
            return null;
        }
        return vehicle;
    }

    private static @Nullable Position3f finitePosition(final double x, final double y, final double z) {
        final float fx = (float) x, fy = (float) y, fz = (float) z;
        return Float.isFinite(fx) && Float.isFinite(fy) && Float.isFinite(fz) ? new Position3f(fx, fy, fz) : null;
    }
}
