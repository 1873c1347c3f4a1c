package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;

/**
 * Latest Bedrock player mode and replicated abilities for the local native player.
 */
public final class BedrockPlayerModes {
    /**
     * The accepted message with the highest sequence. It is null until the first match and after
     * clear.
     */
    private static PlayerModeMessage latest;

    private BedrockPlayerModes() {
    }

    /**
     * Listens for already-decoded native mode changes.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(PlayerModePayload.TYPE, PlayerModePayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            // Cleared on every INIT, so sequence ordering restarts with each connection.
            clear();
            ClientPlayNetworking.registerReceiver(PlayerModePayload.TYPE, (payload, context) -> {
                final PlayerModeMessage message = payload.message();
                final LocalPlayer candidate = context.player();
                if (context.client().getConnection() == handler
                        && BedrockInputPermissions.isBedrockConnection()) {
                    receive(candidate, message);
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Cleared when the disconnecting listener is current or no connection remains.
            if (client.getConnection() == null || client.getConnection() == handler) clear();
        });
    }

    static void clear() {
        latest = null;
    }

    static void receive(final LocalPlayer player, final PlayerModeMessage message) {
        // Only newer messages for the live local player are applied.
        if (!matches(player, message) || latest != null && message.sequence() <= latest.sequence()) return;
        latest = message;
        applyAbilities(player, message.state());
        // Only a change applies the mode's transient effects and records a mode event. Otherwise
        // the replay records a snapshot only.
        if (message.change()) {
            applyModeEffects(player, message.state().eventMode());
            BedrockPhysicalReplay.mode(message);
        } else {
            BedrockPhysicalReplay.modeSnapshot(message);
        }
    }

    /**
     * Confirms live Bedrock and actor identity.
     *
     * @param player present native player
     * @param message candidate mode message
     * @return whether it may affect this player
     */
    public static boolean matches(final LocalPlayer player, final PlayerModeMessage message) {
        // Entity id, UUID and lifetime must all agree. Lifetimes are compared with Objects.equals,
        // so two null lifetimes count as a match.
        return player != null && !player.isRemoved()
                && player.getId() == message.entityId()
                && player.getUUID().equals(message.uuid())
                && Objects.equals(BedrockActorState.liveLifetime(player.getUUID()), message.lifetime());
    }

    /**
     * Current native mode for a player, if this is Bedrock's live local player.
     *
     * @param player player to evaluate
     * @return native mode, or {@code null} without one
     */
    public static PlayerModeMessage.State current(final Player player) {
        if (latest == null) return null;
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer local = client == null ? null : client.player;
        // Only the local player gets a native mode. Every other player gets null, and callers then
        // use their fallbacks.
        return player == local && matches(local, latest) ? PhysicalReplayContext.playerMode(latest.state()) : null;
    }

    /**
     * Captures the native mode into a physical snapshot.
     *
     * @param player local player
     * @param state physical snapshot and counterfactual collector
     */
    public static void capture(final LocalPlayer player, final PhysicalState.Builder state) {
        PlayerModeMessage.State current = current(player);
        if (current != null) {
            final PlayerAbilities abilities = current.abilities();
            // Whether a layer above the base ones declares the flying ability.
            final boolean policy = current.layers().stream().anyMatch(layer ->
                    layer.id() > 1
                            && (layer.declared() & 1 << AbilitiesIndex.Flying.getValue()) != 0);
            // When no higher layer declares flying, the base layer's flying bit is overwritten
            // with the Java flying flag, so the snapshot keeps local flight toggles.
            if (!policy) {
                abilities.getOrCreateLayer(SerializedAbilitiesData_SerializedAbilitiesLayer.Base)
                        .setAbility(AbilitiesIndex.Flying, player.getAbilities().flying);
                current = PlayerModeMessage.State.capture(current.gameType(), current.levelGameType(),
                        current.portalDuration(), abilities);
            }
        }
        state.snapshot(Field.NATIVE_MODE, current, PhysicalReplayContext::restorePlayerMode);
    }

    /**
     * Captures an actor field using the authority available for this player.
     */
    public static <T> void captureAbility(final Player player, final PhysicalState.Builder state,
                                          final Enum<?> key, final T value, final Consumer<T> setter) {
        // Without a native mode the value is captured; with one it is snapshotted.
        if (current(player) == null) {
            state.capture(key, value, setter);
        } else {
            state.snapshot(key, value, setter);
        }
    }

    /**
     * Publishes a saved physical world beneath the current Bedrock mode.
     *
     * @param player local player
     * @param state restored Bedrock mode
     */
    public static void restoreSnapshot(final LocalPlayer player, final PlayerModeMessage.State state) {
        // The Bedrock mode is restored first because the Java game mode is derived from it.
        PhysicalReplayContext.restorePlayerMode(state);
        PhysicalReplayContext.restoreGameMode(javaMode(state));
        applyAbilities(player, state);
    }

    /**
     * Restores a mode update and the transient event it applied at capture.
     */
    public static void restoreUpdate(final LocalPlayer player, final PlayerModeMessage message) {
        restoreSnapshot(player, message.state());
        if (message.change()) applyModeEffects(player, message.state().eventMode());
    }

    /**
     * Replays an event on its surrounding saved Bedrock mode.
     */
    public static void applyEvent(final LocalPlayer player, final PlayerModeMessage message) {
        final PlayerModeMessage.State previous = current(player);
        if (previous == null) return;
        final int mode = message.state().eventMode();
        restoreSnapshot(player, transition(previous, mode));
        applyModeEffects(player, mode);
    }

    static PlayerModeMessage.State transition(final PlayerModeMessage.State previous, final int mode) {
        final PlayerAbilities abilities = previous.abilities();
        // Values with no GameType fall back to Undefined when applied to abilities. The raw mode
        // still becomes both game types.
        final GameType gameType = GameType.getByValue(mode, GameType.Undefined);
        abilities.applyGameType(gameType, gameType);
        return PlayerModeMessage.State.capture(mode, mode,
                PlayerModeMessage.State.portalDuration(mode, previous.portalDuration()), abilities);
    }

    /**
     * Whether Bedrock has authoritative no-clip.
     */
    public static boolean noClip(final Player player, final boolean fallback) {
        final PlayerModeMessage.State state = current(player);
        return state == null ? fallback : state.abilities().getBooleanValue(AbilitiesIndex.NoClip);
    }

    /**
     * Whether Bedrock forbids mining unless the held item may break the block.
     */
    public static boolean miningRestricted(final Player player, final boolean heldItemMayBreak) {
        return miningRestricted(current(player), heldItemMayBreak);
    }

    static boolean miningRestricted(final PlayerModeMessage.State state, final boolean heldItemMayBreak) {
        // Mining is restricted only when a native mode exists, it lacks Mine, and the held item
        // may not break the block.
        return state != null && !state.abilities().getBooleanValue(AbilitiesIndex.Mine) && !heldItemMayBreak;
    }

    /**
     * Native portal delay when Bedrock owns the peer.
     */
    public static int portalDuration(final Player player, final int fallback) {
        final PlayerModeMessage.State state = current(player);
        return state == null ? fallback : state.portalDuration();
    }

    /**
     * Overlays the local player's current mode and vertical fly speed onto a replicated flight context.
     */
    public static FlightMovementContext flightContext(final FlightMovementContext live) {
        final LocalPlayer player = Minecraft.getInstance().player;
        final PlayerModeMessage.State state = current(player);
        // The live context is returned unchanged when it is null, there is no native mode, or it
        // belongs to another entity. A null player always yields a null state, so getId is never
        // called on null.
        return live == null || state == null || live.entityId() != player.getId()
                ? live
                : new FlightMovementContext(live.entityId(), state.gameType(), state.levelGameType(),
                state.abilities().getFloatValue(AbilitiesIndex.VerticalFlySpeed), live.legacyFriction(),
                live.frictionModifier(), live.dragModifier());
    }

    private static net.minecraft.world.level.GameType javaMode(final PlayerModeMessage.State state) {
        final GameType raw = GameType.getByValue(state.gameType());
        final GameType world = GameType.getByValue(state.levelGameType());
        // Maps through the effective game mode's ordinal into Java's id space.
        return net.minecraft.world.level.GameType.byId(
                GameTypeRewriter.getEffectiveGameMode(raw, world).ordinal());
    }

    private static void applyAbilities(final LocalPlayer player, final PlayerModeMessage.State state) {
        final PlayerAbilities nativeAbilities = state.abilities();
        final Abilities abilities = player.getAbilities();
        abilities.flying = nativeAbilities.getBooleanValue(AbilitiesIndex.Flying);
        abilities.mayfly = nativeAbilities.getBooleanValue(AbilitiesIndex.MayFly);
        abilities.invulnerable = nativeAbilities.getBooleanValue(AbilitiesIndex.Invulnerable);
        abilities.instabuild = nativeAbilities.getBooleanValue(AbilitiesIndex.Instabuild);
        abilities.mayBuild = nativeAbilities.getBooleanValue(AbilitiesIndex.Build);
        abilities.setFlyingSpeed(nativeAbilities.getFloatValue(AbilitiesIndex.FlySpeed));
        abilities.setWalkingSpeed(nativeAbilities.getFloatValue(AbilitiesIndex.WalkSpeed));
        player.noPhysics = nativeAbilities.getBooleanValue(AbilitiesIndex.NoClip);
    }

    static void applyModeEffects(final LocalPlayer player, final int mode) {
        // Only spectator mode has transient effects.
        if (mode != GameType.Spectator.getValue()) return;
        player.setOnGround(false);
        player.horizontalCollision = false;
        player.verticalCollision = false;
        player.verticalCollisionBelow = false;
        player.minorHorizontalCollision = false;

        // Small downward motion is cancelled.
        Vec3 motion = player.getDeltaMovement();
        // Only a downward motion between zero and this bound is zeroed. For example, y = -0.05
        // becomes 0, while y = -0.1 or any upward motion is kept.
        if (motion.y < 0 && motion.y > -0.08009999990463257) {
            motion = new Vec3(motion.x, 0.0, motion.z);
            player.setDeltaMovement(motion);
        }
    }

    private enum Field {
        NATIVE_MODE
    }
}
