/*
 * Keeps the client player's last sent mode state and sends it, plus tick timing, to the client
 * over custom payload channels. `send` recomputes the state on each call but writes a message only
 * in PLAY, after native actors have joined and when the mode channel is registered. It sends when
 * the state changed or a change is forced. The two static entry points share one stored effect
 * tick, so attribute timing goes out only for the tick of the latest effect change. Timing values
 * come from the connection's `PlayerPredictionStorage`.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.PlayerModeTiming;
import net.draberia.viabedrock.api.model.PlayerUpdateTiming;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;

/// Tracks the client player's mode state per actor lifetime and sends it over custom payload channels
public final class PlayerModeStorage implements StorableObject {

    /**
     * Message sequence number, incremented once per sent mode message and never reset, including
     * across actor lifetimes.
     */
    private long sequence;
    private UUID lifetime;
    /**
     * Last state actually sent. It stays unchanged while sending is blocked, so a state captured
     * then is still sent on a later call.
     */
    private PlayerModeMessage.State previous;
    private int portalDuration = 80;
    /**
     * Tick of the most recent effect change for the client player, or -1 before any.
     */
    private long effectTick = -1;

    public void send(final UserConnection user, final boolean change, final long tick) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        final ChannelStorage channels = user.get(ChannelStorage.class);
        if (tracker == null || tracker.getClientPlayer() == null) return;
        final ClientPlayerEntity player = tracker.getClientPlayer();
        final UUID lifetime = player.nativeActorSnapshot().lifetime();
        // `this.lifetime` starts null, so the first call always takes this branch and resets the
        // cached state for the new actor.
        if (!lifetime.equals(this.lifetime)) {
            this.lifetime = lifetime;
            this.previous = null;
            this.portalDuration = 80;
        }
        final int gameType = player.gameType().getValue();
        final int levelGameType = user.get(GameSessionStorage.class).getLevelGameType().getValue();
        // The previous duration is passed in so it can be carried forward; when the player's game
        // type value is 5, the level's game type is used instead.
        this.portalDuration = PlayerModeMessage.State.portalDuration(gameType == 5 ? levelGameType : gameType, this.portalDuration);
        final PlayerModeMessage.State state = PlayerModeMessage.State.capture(gameType, levelGameType, this.portalDuration, player.abilities());
        // State and portal duration are already updated above, so they stay current even when
        // nothing can be sent yet.
        if (user.getProtocolInfo().getServerState() != State.PLAY || !tracker.nativeActorsJoined() || channels == null || !channels.hasChannel("viabedrock:player_mode_v1")) return;
        // A forced change is sent even when the state equals the last one; otherwise identical
        // states are suppressed.
        if (!change && Objects.equals(this.previous, state)) return;
        final PlayerPredictionStorage prediction = user.get(PlayerPredictionStorage.class);
        // Timing is only attached to forced changes, and it is null when no prediction storage
        // exists or the tick falls outside the input history.
        final PlayerModeTiming timing = change && prediction != null ? prediction.timing(tick) : null;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, "viabedrock:player_mode_v1");
        packet.write(PlayerModeMessage.TYPE, new PlayerModeMessage(player.javaId(), player.javaUuid(), lifetime, this.sequence++, state, change, timing));
        packet.send(BedrockProtocol.class);
        this.previous = state;
    }

    /**
     * Only reacts to the client player's own runtime id. It stores the tick so that a later
     * `sendAttributeTiming` for the same tick is also sent.
     */
    public static void effectChanged(final UserConnection user, final long runtimeId, final long tick) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        final PlayerModeStorage modes = user.get(PlayerModeStorage.class);
        if (modes == null || tracker == null || tracker.getClientPlayer() == null || tracker.getClientPlayer().runtimeId() != runtimeId) return;
        modes.effectTick = tick;
        sendUpdateTiming(user, tick);
    }

    public static void sendAttributeTiming(final UserConnection user, final long runtimeId, final long tick) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        final PlayerModeStorage modes = user.get(PlayerModeStorage.class);
        // Sends only when the attribute tick equals the stored effect tick. For example, effect at
        // tick 40 then attributes at tick 40 sends, but attributes at tick 41 do not.
        if (tracker == null || tracker.getClientPlayer() == null || tracker.getClientPlayer().runtimeId() != runtimeId || modes == null || modes.effectTick != tick) return;
        sendUpdateTiming(user, tick);
    }

    private static void sendUpdateTiming(final UserConnection user, final long tick) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        final ChannelStorage channels = user.get(ChannelStorage.class);
        final PlayerPredictionStorage prediction = user.get(PlayerPredictionStorage.class);
        // The tracker is not null-checked here; both callers return early unless the tracker and
        // client player exist.
        if (prediction == null || channels == null || !channels.hasChannel("viabedrock:player_update_timing_v1") || user.getProtocolInfo().getServerState() != State.PLAY || !tracker.nativeActorsJoined()) return;
        final PlayerModeTiming timing = prediction.timing(tick);
        if (timing == null) return;
        final ClientPlayerEntity player = tracker.getClientPlayer();
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, "viabedrock:player_update_timing_v1");
        packet.write(PlayerUpdateTiming.TYPE, new PlayerUpdateTiming(player.javaId(), player.javaUuid(), player.nativeActorSnapshot().lifetime(), timing));
        packet.send(BedrockProtocol.class);
    }

}
