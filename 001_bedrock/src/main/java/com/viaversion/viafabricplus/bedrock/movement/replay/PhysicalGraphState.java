package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerModeMessage;

/**
 * The captured states of every actor in one replay frame: the physical actors in full, the
 * others linked to them by riding only as relationships. The lease is the vehicle control lease
 * at capture; vehicle commands apply only to a frame captured under the current lease.
 */
public final class PhysicalGraphState {
    private final Map<Entity, PhysicalActorState> actors;
    private final long lease;

    private PhysicalGraphState(final Map<Entity, PhysicalActorState> actors, final long lease) {
        this.actors = actors;
        this.lease = lease;
    }

    public static PhysicalGraphState capture(final Set<Entity> physical, final Set<Entity> participants, final long lease) {
        final Map<Entity, PhysicalActorState> actors = new IdentityHashMap<>();
        physical.forEach(actor -> actors.put(actor, PhysicalActorState.capture(actor)));
        participants.forEach(actor -> actors.computeIfAbsent(actor, PhysicalActorState::relationships));
        return new PhysicalGraphState(actors, lease);
    }

    /**
     * Captures the same actors again, each in the same kind, under the same lease.
     */
    public static PhysicalGraphState recapture(final PhysicalGraphState state) {
        final Map<Entity, PhysicalActorState> actors = new IdentityHashMap<>();
        state.actors.forEach((actor, previous) ->
            actors.put(actor, previous.physical() ? PhysicalActorState.capture(actor) : PhysicalActorState.relationships(actor)));
        return new PhysicalGraphState(actors, state.lease);
    }

    public static void restore(final PhysicalGraphState state) {
        state.actors.values().forEach(PhysicalActorState::restore);
    }

    /**
     * The changes of every actor present in both states.
     */
    public Changes changesSince(final PhysicalGraphState previous) {
        final List<Runnable> changes = new ArrayList<>();
        this.actors.forEach((actor, state) -> {
            final PhysicalActorState before = previous.actors.get(actor);
            if (before != null) changes.add(state.state().changesSince(before.state()));
        });
        return new Changes(changes);
    }

    /**
     * Usable for replay while the host is in it and every captured actor is still the same live
     * actor.
     */
    public boolean valid(final LocalPlayer host) {
        return this.actors.containsKey(host) && this.actors.values().stream().allMatch(state -> state.valid(host));
    }

    public PhysicalActorState correctionTarget(final Entity actor, final LocalPlayer host, final PlayerCorrection correction, final long lease) {
        final PhysicalActorState state = this.actors.get(actor);
        return state != null && (!correction.vehicle() || this.lease == lease) && state.accepts(correction, host) ? state : null;
    }

    public boolean acceptsMode(final LocalPlayer host, final PlayerModeMessage message) {
        final PhysicalActorState state = this.actors.get(host);
        return state != null && state.physical() && state.mode() != null && state.valid(host)
            && state.id() == message.entityId() && state.uuid().equals(message.uuid())
            && Objects.equals(state.nativeLifetime(), message.lifetime());
    }

    public boolean acceptsMotion(final Entity actor, final LocalPlayer host, final ActorMotionCommand command, final long lease) {
        final PhysicalActorState state = this.actors.get(actor);
        return state != null && (!command.vehicle() || this.lease == lease) && state.accepts(command, host);
    }

    public record Changes(List<Runnable> changes) {
        public void apply() {
            this.changes.forEach(Runnable::run);
        }
    }
}
