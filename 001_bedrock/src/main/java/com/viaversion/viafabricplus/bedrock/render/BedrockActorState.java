/*
 * Client-side facade over one static NativeActorStates that holds actor snapshots, bounds, spatial
 * commands and animation data from a Bedrock connection. Every public accept goes through the
 * private accept, which captures a generation and applies the update on the client thread only if
 * no clear happened in between and the connection is still current. Readers such as lifetime,
 * isBlocking and spellColor look actors up by UUID through PhysicalReplayContext.actor.
 * beforePhysics pushes current entity positions into the movement sources when no replay is
 * running.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolangColor;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.ActorSpatialCommand;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorStates;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.NativeMovementSources;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockActorState {
    private static final NativeActorStates ACTORS = new NativeActorStates();
    /**
     * Read on the receiving thread and on the client thread; clear bumps it to void updates
     * already queued.
     */
    private static volatile long generation;
    /**
     * Whether the most recently applied actor snapshot carried a unique id.
     */
    private static boolean uniqueIdsAvailable;

    private BedrockActorState() {
    }

    /**
     * Before it is applied, an actor snapshot also requests the entity resources for its
     * identifier.
     */
    public static void accept(final Connection connection, final NativeActorMessage message) {
        accept(connection, (Consumer<UUID>) localPlayer -> {
            if (message instanceof NativeActorMessage.Snapshot snapshot) {
                BedrockEntityResources.get(BedrockActorResources.get(), snapshot.identifier());
            }
            apply(message, localPlayer);
        });
    }

    public static void accept(final Connection connection, final NativeActorBoundsMessage message) {
        accept(connection, (Consumer<UUID>) localPlayer -> apply(message, localPlayer));
    }

    public static void accept(final Connection connection, final ActorSpatialCommand message) {
        accept(connection, (Consumer<UUID>) localPlayer -> apply(message, localPlayer));
    }

    static void apply(final ActorSpatialCommand message, final UUID localPlayer) {
        ACTORS.apply(message, localPlayer);
    }

    static void apply(final NativeActorBoundsMessage message, final UUID localPlayer) {
        ACTORS.apply(message, localPlayer);
    }

    public static NativeMovementSources movement(final UUID uuid) {
        return ACTORS.movement(uuid);
    }

    /**
     * Skipped during a physical replay. A movement source is fed only when the entity with its
     * runtime id is present, not removed, and has the expected UUID; the UUID check rejects a
     * different entity holding that runtime id.
     */
    public static void beforePhysics(final ClientLevel level) {
        if (PhysicalReplayContext.replaying()) {
            return;
        }
        ACTORS.forEachMovement((uuid, sources) -> {
            final Entity actor = level.getEntity(sources.command().entityId());
            if (actor == null || actor.isRemoved() || !actor.getUUID().equals(uuid)) {
                return;
            }
            // Y is raised by the command's origin offset before the position is handed over.
            sources.beforePhysics(new Position3f(
                (float) actor.getX(),
                (float) actor.getY() + sources.command().originOffset(),
                (float) actor.getZ()
            ));
        });
    }

    public static NativeActorBoundsMessage bounds(final UUID uuid) {
        return ACTORS.bounds(uuid);
    }

    public static void accept(final Connection connection, final NativeAnimationMessage message) {
        accept(connection, (Consumer<UUID>) localPlayer -> ACTORS.apply(message, localPlayer));
    }

    /**
     * The generation is captured on the calling thread. The task then checks it, checks that the
     * connection is still open, and checks that the listener still owns this connection before
     * passing the local player's UUID to update.
     */
    private static void accept(final Connection connection, final Consumer<UUID> update) {
        final long receivedGeneration = generation;
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            if (generation != receivedGeneration || !connection.isConnected() || listener == null
                || listener.getConnection() != connection) {
                return;
            }
            update.accept(listener.getLocalGameProfile().id());
        });
    }

    /**
     * Only snapshots change uniqueIdsAvailable; other message kinds leave it as it is.
     */
    static void apply(final NativeActorMessage message, final UUID localPlayer) {
        if (message instanceof NativeActorMessage.Snapshot snapshot) {
            uniqueIdsAvailable = snapshot.uniqueId() != null;
        }
        ACTORS.apply(message, localPlayer);
    }

    /**
     * Resolves through PhysicalReplayContext.actor, with the live lookup passed as supplier;
     * liveLifetime skips this and reads ACTORS directly.
     */
    public static NativeActorMessage.Snapshot state(final UUID uuid) {
        return PhysicalReplayContext.actor(uuid, () -> ACTORS.get(uuid));
    }

    public static NativeActorMessage.Snapshot stateByRuntimeId(final long runtimeId) {
        return ACTORS.getByRuntimeId(runtimeId);
    }

    public static boolean supportsUniqueIds() {
        return uniqueIdsAvailable;
    }

    public static UUID uuidByUniqueId(final long uniqueId) {
        return ACTORS.uuidByUniqueId(uniqueId);
    }

    /**
     * Returns null when no state is known; the picking code uses this as its lifetime function.
     */
    public static UUID lifetime(final UUID uuid) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state == null ? null : state.lifetime();
    }

    public static UUID liveLifetime(final UUID uuid) {
        final NativeActorMessage.Snapshot state = ACTORS.get(uuid);
        return state == null ? null : state.lifetime();
    }

    public static NativeAnimationControllers animations(final UUID uuid) {
        return ACTORS.animations(uuid);
    }

    public static boolean isCharging(final UUID uuid) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state != null && state.flags().contains(ActorFlags.CHARGING);
    }

    /**
     * With no known state, the Java blocking flag is returned; with a state, only the Bedrock
     * BLOCKING flag counts.
     */
    public static boolean isBlocking(final UUID uuid, final boolean javaBlocking) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state == null ? javaBlocking : state.flags().contains(ActorFlags.BLOCKING);
    }

    public static void tick() {
        ACTORS.tick();
    }

    public static float shieldBlockingBob(final UUID uuid, final float frameAlpha) {
        return ACTORS.shieldBlockingBob(uuid, frameAlpha);
    }

    /**
     * Returns ZERO unless a state exists at exactly this lifetime and carries a spell color, which
     * is then read as ARGB.
     */
    public static BedrockMolangColor spellColor(final UUID uuid, final UUID lifetime) {
        final NativeActorMessage.Snapshot state = state(uuid);
        return state == null || !state.lifetime().equals(lifetime) || state.spellColor() == null
            ? BedrockMolangColor.ZERO
            : BedrockMolangColor.fromArgb(state.spellColor().intValue());
    }

    /**
     * Bumps the generation, empties all actor state and resets the unique-id flag, so updates
     * already queued are dropped.
     */
    public static void clear() {
        generation++;
        ACTORS.clear();
        uniqueIdsAvailable = false;
    }
}
