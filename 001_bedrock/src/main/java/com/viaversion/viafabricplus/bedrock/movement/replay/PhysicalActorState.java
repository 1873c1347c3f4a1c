/*
 * Captures an actor either fully (`capture`) or as relationships only (`relationships`). Either
 * way it records the identity facts (level, id, UUID, native lifetime) that later calls recheck. A
 * full capture layers type-specific physics into one `PhysicalState` and records correction values
 * plus, for the local player, its current mode. `restore` sets the replay context before replaying
 * the stored state. `valid` and both `accepts` overloads gate incoming corrections and motions,
 * and only full captures can pass them.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;

/// Captured physical state of one actor instance, together with the identity facts used to check
/// that it still refers to the same live actor.
public record PhysicalActorState(Entity actor, ClientLevel level,
                                 int id, UUID uuid, UUID nativeLifetime,
                                 NativeActorMessage.Snapshot metadata, boolean physical,
                                 CorrectionValues correction, PlayerModeMessage.State mode, PhysicalState state) {

    /**
     * Movement effects come first, keyed by entity id, then base physics, then every type-specific
     * layer whose class the actor matches. A local player therefore adds its living, player and
     * local layers in that order. Each cast assumes the actor implements the matching access
     * interface and throws `ClassCastException` otherwise.
     */
    public static PhysicalActorState capture(final Entity actor) {
        final PhysicalState.Builder state = PhysicalState.builder(actor);
        BedrockMovementEffects.capturePhysicalValues(actor.getId(), state);
        ((PhysicalStateAccess.Base) actor).captureBasePhysics(state);
        if (actor instanceof LivingEntity) {
            ((PhysicalStateAccess.Living) actor).captureLivingPhysics(state);
        }
        if (actor instanceof AgeableMob) {
            ((PhysicalStateAccess.Age) actor).captureAgePhysics(state);
        }
        if (actor instanceof Player) {
            ((PhysicalStateAccess.Player) actor).capturePlayerPhysics(state);
        }
        if (actor instanceof LocalPlayer) {
            ((PhysicalStateAccess.Local) actor).captureLocalPhysics(state);
        }
        if (actor instanceof AbstractBoat) {
            ((PhysicalStateAccess.Boat) actor).captureBoatPhysics(state);
        }
        if (actor instanceof AbstractHorse) {
            ((PhysicalStateAccess.Horse) actor).captureHorsePhysics(state);
        }
        // `physical` is true here, and correction values are always present; the mode is null for
        // any actor that is not a `LocalPlayer`.
        return new PhysicalActorState(actor, (ClientLevel) actor.level(), actor.getId(), actor.getUUID(),
            BedrockActorState.lifetime(actor.getUUID()), BedrockActorState.state(actor.getUUID()), true,
            CorrectionValues.capture(actor),
            actor instanceof LocalPlayer player ? BedrockPlayerModes.current(player) : null, state.build());
    }

    /**
     * Records relationships only, with `physical` false and null correction and mode, so both
     * `accepts` overloads always reject such a state.
     */
    public static PhysicalActorState relationships(final Entity actor) {
        final PhysicalState.Builder state = PhysicalState.builder(actor);
        ((PhysicalStateAccess.Base) actor).captureRelationships(state);
        return new PhysicalActorState(actor, (ClientLevel) actor.level(), actor.getId(), actor.getUUID(),
            BedrockActorState.lifetime(actor.getUUID()), BedrockActorState.state(actor.getUUID()), false,
            null, null, state.build());
    }

    /// Correctable values at capture time, including the authority and controlling passenger used to
    /// decide whether a vehicle correction applies to the local player.
    public record CorrectionValues(Position3f position, Position3f motion, boolean onGround,
                                   Position2f rotation, Float angular, boolean passenger,
                                   boolean authoritative, UUID controller) {
        /**
         * Position and motion are narrowed to float. `angular` exists only for boats, and
         * `controller` is null when nothing controls the actor.
         */
        private static CorrectionValues capture(final Entity actor) {
            final Vec3 motion = actor.getDeltaMovement();
            return new CorrectionValues(
                new Position3f((float) actor.getX(), (float) actor.getY(), (float) actor.getZ()),
                new Position3f((float) motion.x, (float) motion.y, (float) motion.z), actor.onGround(),
                new Position2f(actor.getXRot(), actor.getYRot()),
                actor instanceof AbstractBoat ? ((PhysicalStateAccess.Boat) actor).angularVelocity() : null,
                actor.isPassenger(), actor.isLocalInstanceAuthoritative(),
                actor.getControllingPassenger() == null ? null : actor.getControllingPassenger().getUUID());
        }

        /**
         * The comparison and any tolerance belong to `PlayerCorrection.differs`; this only passes
         * in the captured values.
         */
        public boolean differs(final PlayerCorrection correction) {
            return correction.differs(position, motion, onGround, rotation, angular);
        }
    }

    /**
     * The replay context is set to this actor's UUID and metadata before the state restore runs.
     */
    public void restore() {
        PhysicalReplayContext.actor(uuid, metadata);
        state.restore();
    }

    /// The host player itself is accepted even when the level no longer maps its id to it; other
    /// actors must still be the level's entity for that id.
    public boolean valid(final LocalPlayer host) {
        // The lifetime is compared with `Objects.equals`, so two null lifetimes still count as a
        // match.
        return !actor.isRemoved() && actor.level() == level && actor.getId() == id
            && actor.getUUID().equals(uuid) && (actor == host || level.getEntity(id) == actor)
            && Objects.equals(BedrockActorState.liveLifetime(uuid), nativeLifetime);
    }

    /// Vehicle corrections need local authority with the host as controller; player corrections
    /// need the host itself while not riding.
    public boolean accepts(final PlayerCorrection command, final LocalPlayer host) {
        // Checking `physical` first short-circuits for relationship-only captures, and the null
        // check on `correction` protects the field reads after it. The entity id, UUID and
        // lifetime must all match the command.
        return physical && valid(host) && id == command.entityId() && uuid.equals(command.uuid())
            && Objects.equals(nativeLifetime, command.lifetime()) && correction != null
            && (command.vehicle() ? correction.authoritative && host.getUUID().equals(correction.controller)
            : actor == host && !correction.passenger);
    }

    /// Vehicle motions need local authority with the host as controller; other motions need the host itself.
    public boolean accepts(final ActorMotionCommand command, final LocalPlayer host) {
        // Unlike the player-correction overload, a non-vehicle motion is accepted for the host
        // even while it rides something.
        return physical && valid(host) && id == command.entityId() && uuid.equals(command.uuid())
            && Objects.equals(nativeLifetime, command.lifetime()) && correction != null
            && (command.vehicle() ? correction.authoritative && host.getUUID().equals(correction.controller)
            : actor == host);
    }
}
