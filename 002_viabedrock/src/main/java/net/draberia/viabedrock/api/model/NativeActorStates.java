package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

/**
 * The client's copy of the Bedrock actor state the translator sends: the latest snapshot of every
 * actor, its bounds, animation commands and movement sources. Everything kept for an actor belongs
 * to one lifetime; a snapshot of a new lifetime or a matching Remove drops the rest.
 */
public final class NativeActorStates {
    /**
     * The blocking bob rises from 0 to 1 while an actor blocks, and falls back while it doesn't, by
     * this much per tick.
     */
    private static final float SHIELD_BOB_STEP = 0.2F;
    private final Map<UUID, NativeActorMessage.Snapshot> actors = new HashMap<>();
    private final Map<Long, UUID> byRuntimeId = new HashMap<>();
    private final Map<Long, UUID> byUniqueId = new HashMap<>();
    private final Map<UUID, NativeActorBoundsMessage> bounds = new HashMap<>();
    private final Map<UUID, NativeAnimationControllers> animations = new HashMap<>();
    private final Map<UUID, NativeMovementSources> movements = new HashMap<>();
    private final Map<UUID, float[]> shieldBobs = new HashMap<>();

    public void apply(final NativeActorMessage message, final UUID localPlayer) {
        if (message instanceof final NativeActorMessage.Snapshot snapshot) {
            final UUID uuid = snapshot.localPlayer() ? localPlayer : snapshot.uuid();
            final NativeActorMessage.Snapshot previous = this.actors.put(uuid, snapshot);
            if (previous != null) {
                this.unindex(uuid, previous);
                if (!previous.lifetime().equals(snapshot.lifetime())) this.forgetLifetime(uuid, snapshot.lifetime());
            }
            this.byRuntimeId.put(snapshot.runtimeId(), uuid);
            if (snapshot.uniqueId() != null) this.byUniqueId.put(snapshot.uniqueId(), uuid);
        } else if (message instanceof final NativeActorMessage.Remove remove) {
            final UUID uuid = remove.localPlayer() ? localPlayer : remove.uuid();
            final NativeActorMessage.Snapshot current = this.actors.get(uuid);
            if (current == null || !current.lifetime().equals(remove.lifetime())) return;
            this.actors.remove(uuid);
            this.unindex(uuid, current);
            this.forgetLifetime(uuid, null);
        }
    }

    public void apply(final NativeActorBoundsMessage message, final UUID localPlayer) {
        this.bounds.put(message.uuid(), message);
    }

    public void apply(final NativeAnimationMessage message, final UUID localPlayer) {
        final NativeActorMessage.Snapshot actor = this.actors.get(message.uuid());
        // Commands for a lifetime that is not the known one would outlive their actor.
        if (actor == null || !actor.lifetime().equals(message.lifetime())) return;
        this.animations.computeIfAbsent(message.uuid(), ignored -> new NativeAnimationControllers()).apply(message);
    }

    /**
     * Each command replaces the actor's movement sources with ones at its server position.
     */
    public void apply(final ActorSpatialCommand command, final UUID localPlayer) {
        this.movements.put(command.uuid(), new NativeMovementSources(command));
    }

    public NativeMovementSources movement(final UUID uuid) {
        return this.movements.get(uuid);
    }

    public void forEachMovement(final BiConsumer<UUID, NativeMovementSources> action) {
        this.movements.forEach(action);
    }

    public NativeActorBoundsMessage bounds(final UUID uuid) {
        return this.bounds.get(uuid);
    }

    public NativeActorMessage.Snapshot get(final UUID uuid) {
        return this.actors.get(uuid);
    }

    public NativeActorMessage.Snapshot getByRuntimeId(final long runtimeId) {
        final UUID uuid = this.byRuntimeId.get(runtimeId);
        return uuid == null ? null : this.actors.get(uuid);
    }

    public UUID uuidByUniqueId(final long uniqueId) {
        return this.byUniqueId.get(uniqueId);
    }

    public NativeAnimationControllers animations(final UUID uuid) {
        return this.animations.get(uuid);
    }

    public void tick() {
        for (final Map.Entry<UUID, NativeActorMessage.Snapshot> entry : this.actors.entrySet()) {
            final float[] bob = this.shieldBobs.computeIfAbsent(entry.getKey(), ignored -> new float[2]);
            bob[0] = bob[1];
            final float target = entry.getValue().flags().contains(ActorFlags.BLOCKING) ? 1.0F : 0.0F;
            bob[1] = bob[1] < target ? Math.min(target, bob[1] + SHIELD_BOB_STEP) : Math.max(target, bob[1] - SHIELD_BOB_STEP);
        }
    }

    /**
     * The bob between the last two ticks at frameAlpha; 0 for an actor with no state.
     */
    public float shieldBlockingBob(final UUID uuid, final float frameAlpha) {
        final float[] bob = this.shieldBobs.get(uuid);
        return bob == null ? 0.0F : bob[0] + (bob[1] - bob[0]) * frameAlpha;
    }

    public void clear() {
        this.actors.clear();
        this.byRuntimeId.clear();
        this.byUniqueId.clear();
        this.bounds.clear();
        this.animations.clear();
        this.movements.clear();
        this.shieldBobs.clear();
    }

    private void unindex(final UUID uuid, final NativeActorMessage.Snapshot snapshot) {
        this.byRuntimeId.remove(snapshot.runtimeId(), uuid);
        if (snapshot.uniqueId() != null) this.byUniqueId.remove(snapshot.uniqueId(), uuid);
    }

    /**
     * Bounds may arrive before the snapshot of their lifetime, so those of the next lifetime stay.
     */
    private void forgetLifetime(final UUID uuid, final UUID next) {
        final NativeActorBoundsMessage bounds = this.bounds.get(uuid);
        if (bounds != null && !bounds.lifetime().equals(next)) this.bounds.remove(uuid);
        this.animations.remove(uuid);
        this.movements.remove(uuid);
        this.shieldBobs.remove(uuid);
    }
}
