package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.BedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.movement.ChunkColumnPayload;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementEffectTimeline;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime state for repeatable Bedrock scalar movement facts.
 */
public final class BedrockMovementEffects {
    /**
     * One timeline per client, shared by every connection; it is cleared or has its history reset
     * on each connection INIT.
     */
    private static final MovementEffectTimeline TIMELINE = new MovementEffectTimeline();
    /**
     * Held weakly so a closed connection is not kept alive. It is compared against the next INIT's
     * connection to choose between resetHistory and clear.
     */
    private static WeakReference<Connection> clockOwner = new WeakReference<>(null);
    /**
     * The listener that last ran INIT. DISCONNECT clears shared state only for this listener, so a
     * late disconnect from a replaced listener leaves the new session alone.
     */
    private static ClientPacketListener listenerOwner;
    /**
     * Keyed by entity id and pruned each END_CLIENT_TICK to entities still present.
     */
    private static final Map<Integer, Float> UNDERWATER_SPEEDS = new HashMap<>();
    private static final Map<Integer, FlightMovementContext> FLIGHT_CONTEXTS = new HashMap<>();

    private BedrockMovementEffects() {
    }

    /**
     * Registers ordered scalar input and lifecycle reset hooks.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(MovementEffectPayload.TYPE, MovementEffectPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(UnderwaterMovementPayload.TYPE, UnderwaterMovementPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlightMovementPayload.TYPE, FlightMovementPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlayerUpdateTimingPayload.TYPE, PlayerUpdateTimingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChunkColumnPayload.TYPE, ChunkColumnPayload.CODEC);

        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            // Same connection keeps the clock; a new connection starts from scratch.
            if (clockOwner.get() == handler.getConnection()) {
                TIMELINE.resetHistory();
            } else {
                TIMELINE.clear();
            }
            // Recorded only after the comparison above, so the next INIT compares against this
            // connection.
            clockOwner = new WeakReference<>(handler.getConnection());
            listenerOwner = handler;
            BedrockPhysicalReplay.clear();
            BedrockTeleportTravel.clearColumns();
            UNDERWATER_SPEEDS.clear();
            FLIGHT_CONTEXTS.clear();
        });
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Defer until the client has finished loading.
            if (client.player != null
                    && client.player.connection.hasClientLoaded()
                    && BedrockInputPermissions.isBedrockConnection()) {
                // beginFrame must run before begin so the replay starts on the new frame id.
                TIMELINE.beginFrame();
                BedrockPhysicalReplay.begin(client.player, TIMELINE.frameId());
            }
        });
        ClientPlayConnectionEvents.INIT.register((handler, client) ->
                ClientPlayNetworking.registerReceiver(MovementEffectPayload.TYPE, (payload, context) -> {
                    // Receivers are registered again on every INIT. Payloads reaching a listener
                    // that is no longer the client's current one are dropped.
                    if (context.client().getConnection() == handler) {
                        TIMELINE.accept(payload.effect());
                    }
                }));
        ClientPlayConnectionEvents.INIT.register((handler, client) ->
                ClientPlayNetworking.registerReceiver(UnderwaterMovementPayload.TYPE, (payload, context) -> {
                    if (context.client().getConnection() == handler) {
                        UNDERWATER_SPEEDS.put(payload.attribute().entityId(), payload.attribute().speed());
                    }
                }));
        ClientPlayConnectionEvents.INIT.register((handler, client) ->
                ClientPlayNetworking.registerReceiver(PlayerUpdateTimingPayload.TYPE, (payload, context) -> {
                    if (context.client().getConnection() == handler) {
                        BedrockPhysicalReplay.updateTiming(payload.timing());
                    }
                }));
        ClientPlayConnectionEvents.INIT.register((handler, client) ->
                ClientPlayNetworking.registerReceiver(ChunkColumnPayload.TYPE, (payload, context) -> {
                    // A level is also required because the column is applied to it; columns
                    // arriving before a level exists are dropped.
                    if (context.client().getConnection() == handler && context.client().level != null) {
                        BedrockTeleportTravel.acceptColumn(context.client().level, payload.state());
                    }
                }));
        ClientPlayConnectionEvents.INIT.register((handler, client) ->
                ClientPlayNetworking.registerReceiver(FlightMovementPayload.TYPE, (payload, context) -> {
                    if (context.client().getConnection() == handler) {
                        FLIGHT_CONTEXTS.put(payload.context().entityId(), payload.context());
                    }
                }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // A disconnect from any other listener is ignored.
            if (listenerOwner != handler) return;
            listenerOwner = null;
            BedrockPhysicalReplay.clear();
            BedrockTeleportTravel.clearColumns();
            // History is reset but the clock is kept, and clockOwner is left as is, so a later
            // INIT on the same connection does not clear the timeline.
            TIMELINE.resetHistory();
            UNDERWATER_SPEEDS.clear();
            FLIGHT_CONTEXTS.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.level != null) {
                // The local player counts as present even when the level lookup does not find its
                // id.
                final IntPredicate present = id -> (client.player != null && client.player.getId() == id)
                        || client.level.getEntity(id) != null;
                TIMELINE.retainEntities(present);
                UNDERWATER_SPEEDS.keySet().removeIf(id -> !present.test(id));
                FLIGHT_CONTEXTS.keySet().removeIf(id -> !present.test(id));
            }
        });
    }

    /**
     * Current Bedrock client-physics frame.
     *
     * @return current Bedrock frame
     */
    public static long frameId() {
        return TIMELINE.frameId();
    }

    /**
     * Earliest current-generation physical fact a neighbor may have consumed.
     *
     * @param predictedActor entity ids carrying current-generation neighbor motion
     * @return replay start frame
     */
    public static long pendingPhysicalFrame(final IntPredicate predictedActor) {
        return TIMELINE.pendingPhysicalFrame(predictedActor);
    }

    /**
     * Reapplies recoverable frame facts before a neighboring actor replays.
     *
     * @param frame frame preserved by the victim's current physical snapshot
     * @param predictedActor entity ids carrying current-generation neighbor motion
     */
    public static void applyPhysicalCommands(final long frame, final IntPredicate predictedActor) {
        TIMELINE.applyPhysicalCommands(frame, predictedActor);
    }

    /**
     * Finishes a physical replay iteration.
     *
     * @param predictedActor entity ids carrying current-generation neighbor motion
     */
    public static void finishPhysicalReplay(final IntPredicate predictedActor) {
        TIMELINE.finishPhysicalReplay(predictedActor);
    }

    /**
     * Captures native scalar facts owned by one entity.
     *
     * @param entityId replicated source entity id
     * @param state physical snapshot and counterfactual collector
     */
    public static void capturePhysicalValues(final int entityId, final PhysicalState.Builder state) {
        // The restore callbacks below remove the entry when the captured value was null, so a
        // restore leaves the key absent instead of mapping it to null.
        state.snapshot(PhysicalField.EFFECTS, TIMELINE.captureValues(entityId), value -> TIMELINE.restoreValues(entityId, value));
        state.capture(PhysicalField.UNDERWATER_SPEED, UNDERWATER_SPEEDS.get(entityId), value -> {
            if (value == null) UNDERWATER_SPEEDS.remove(entityId);
            else UNDERWATER_SPEEDS.put(entityId, value);
        });
        state.capture(PhysicalField.FLIGHT, FLIGHT_CONTEXTS.get(entityId), value -> {
            if (value == null) FLIGHT_CONTEXTS.remove(entityId);
            else FLIGHT_CONTEXTS.put(entityId, value);
        });
    }

    /**
     * Completes the physical replay for the current frame and advances the clock.
     *
     * @return frame returned by the timeline on completion
     */
    public static long completeFrame() {
        // The replay completes on the current frame id before the timeline advances it.
        BedrockPhysicalReplay.complete(TIMELINE.frameId());
        return TIMELINE.completeFrame();
    }

    /**
     * Unlike replayCorrections, this runs whether or not a replay is active.
     */
    static void replayValuesWithoutRetainedPhysics() {
        TIMELINE.replayCorrections();
    }

    /**
     * Reapplies recoverable scalar commands when no physical replay is running.
     */
    public static void replayCorrections() {
        // Runs only when neither the replay context nor BedrockPhysicalReplay is active.
        if (!PhysicalReplayContext.replaying() && !BedrockPhysicalReplay.active()) {
            TIMELINE.replayCorrections();
        }
    }

    /**
     * Tests Bedrock's Glide boost for the previous completed frame.
     *
     * @param entityId replicated player id
     * @return whether a Glide boost applies
     */
    public static boolean hasGlideBoost(final int entityId) {
        // Reads the frame before the current one. For example, frameId 10 queries
        // completedFrame(9).
        return TIMELINE.hasGlideBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1L));
    }

    /**
     * Evaluates Bedrock's water speed multiplier.
     *
     * @param entityId replicated player id
     * @param currentlySwimming Java's swimming observation
     * @return speed multiplier
     */
    public static float swimSpeedMultiplier(final int entityId, final boolean currentlySwimming) {
        return TIMELINE.swimSpeedMultiplier(entityId, currentlySwimming,
                PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1L));
    }

    /**
     * Tests Bedrock's Geyser boost for the previous completed frame.
     *
     * @param entityId replicated player id
     * @return whether a Geyser boost applies
     */
    public static boolean hasGeyserBoost(final int entityId) {
        return TIMELINE.hasGeyserBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1L));
    }

    /**
     * Reserves a Geyser boost for the next completed frame.
     */
    public static void predictGeyserBoost(final int entityId) {
        // Reserves one frame after the frame hasGeyserBoost reads. If completedFrame(9) returns 9,
        // the boost is reserved for frame 10.
        TIMELINE.predictGeyserBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1L) + 1L);
    }

    /**
     * Reserves a Glide boost for the next completed frame.
     *
     * @param entityId visible player id
     */
    public static void predictGlideBoost(final int entityId) {
        TIMELINE.predictGlideBoost(entityId, PhysicalReplayContext.completedFrame(TIMELINE.frameId() - 1L) + 1L);
    }

    /**
     * Underwater horizontal speed currently replicated for an actor.
     */
    public static @Nullable Float underwaterSpeed(final int entityId) {
        return UNDERWATER_SPEEDS.get(entityId);
    }

    /**
     * Current replicated fly physics for one actor.
     */
    public static @Nullable FlightMovementContext flightContext(final int entityId) {
        // Passed through BedrockPlayerModes so the local player's live mode and vertical fly speed
        // override the replicated values.
        return BedrockPlayerModes.flightContext(FLIGHT_CONTEXTS.get(entityId));
    }

    private enum PhysicalField {
        EFFECTS,
        UNDERWATER_SPEED,
        FLIGHT
    }
}
