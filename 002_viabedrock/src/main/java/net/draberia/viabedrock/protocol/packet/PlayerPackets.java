package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.EnumSet;

import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.MovementCorrectionTiming;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerModeTiming;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.Relative;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerModeStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's say over the client player: input locks, game type and abilities, effects, motion
 * and movement corrections. They reach the client as the mod's payloads, tied to the input ticks
 * the client's frames were sent with.
 */
public final class PlayerPackets {

    private static final int VEHICLE_PREDICTION = 1;

    private PlayerPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_CLIENT_INPUT_LOCKS, null, wrapper -> {
            wrapper.cancel();
            final int locks = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
            if (input == null) return;
            input.setPermissions(new PlayerInputPermissions(locks));
            input.sendSnapshot();
        });

        protocol.registerClientbound(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE, null, wrapper -> {
            wrapper.cancel();
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            final GameType gameType = GameType.getByValue(wrapper.read(BedrockTypes.VAR_INT), GameType.Survival);
            if (player == null) return;
            player.setGameType(gameType);
            final GameSessionStorage session = wrapper.user().get(GameSessionStorage.class);
            player.abilities().applyGameType(gameType, session == null ? GameType.Survival : session.getLevelGameType());
            sendMode(wrapper.user());
        });

        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_ABILITIES, null, wrapper -> {
            wrapper.cancel();
            final ByteBuf buffer = Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
            final long uniqueId = buffer.readLongLE();
            buffer.skipBytes(2); // player and command permissions
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            final boolean own = player != null && player.uniqueId() == uniqueId;
            final int layers = buffer.readUnsignedByte();
            for (int i = 0; i < layers; i++) {
                final int type = buffer.readUnsignedShortLE();
                final long declared = buffer.readUnsignedIntLE();
                final long values = buffer.readUnsignedIntLE();
                final float flySpeed = buffer.readFloatLE();
                final float verticalFlySpeed = buffer.readFloatLE();
                final float walkSpeed = buffer.readFloatLE();
                if (!own) continue;
                for (final SerializedAbilitiesData_SerializedAbilitiesLayer layer : SerializedAbilitiesData_SerializedAbilitiesLayer.values()) {
                    if (layer.getValue() == type) {
                        player.abilities().getOrCreateLayer(layer).set(declared, values, flySpeed, verticalFlySpeed, walkSpeed);
                    }
                }
            }
            if (own) sendMode(wrapper.user());
        });

        protocol.registerClientbound(ClientboundBedrockPackets.MOB_EFFECT, null, wrapper -> {
            wrapper.cancel();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            wrapper.read(Types.BYTE); // event
            wrapper.read(BedrockTypes.VAR_INT); // effect
            wrapper.read(BedrockTypes.VAR_INT); // amplifier
            wrapper.read(Types.BOOLEAN); // particles
            wrapper.read(BedrockTypes.VAR_INT); // duration
            PlayerModeStorage.effectChanged(wrapper.user(), runtimeId, wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
        });

        protocol.registerClientbound(ClientboundBedrockPackets.MOVEMENT_EFFECT, null, wrapper -> {
            wrapper.cancel();
            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final int type = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int duration = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            if (entity == null) return;
            final PlayerModeTiming timing = timing(wrapper.user(), tick);
            send(wrapper.user(), MovementEffect.CHANNEL, MovementEffect.TYPE, timing == null
                ? new MovementEffect(entity.javaId(), type, duration, tick, -1L, 0L, -1L, 0L)
                : new MovementEffect(entity.javaId(), type, duration, tick, timing.sourceFrame(), timing.inputTick(), timing.inputFrame(), timing.historyStartTick()));
        });

        protocol.registerClientbound(ClientboundBedrockPackets.SET_ACTOR_MOTION, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final Entity entity = user.get(EntityTracker.class).getEntityByRid(wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            if (entity == null) return;
            // The client replays the motion of the player and of the vehicle it predicts itself;
            // other actors just get it.
            final ClientPlayerEntity player = clientPlayer(user);
            final VehiclePredictionStorage vehicles = user.get(VehiclePredictionStorage.class);
            final boolean vehicle = player != null && entity.runtimeId() == player.mountEntityRuntimeId()
                && vehicles != null && vehicles.context().vehicle() != null && vehicles.context().vehicle().runtimeId() == entity.runtimeId();
            if ((entity == player || vehicle) && hasChannel(user, ActorMotionCommand.CHANNEL)) {
                send(user, ActorMotionCommand.CHANNEL, ActorMotionCommand.TYPE, new ActorMotionCommand(entity.javaId(), entity.javaUuid(),
                    entity.nativeActorSnapshot().lifetime(), vehicle, vehicle ? vehicles.context().epoch() : -1L, motion, correctionTiming(user, tick)));
            } else {
                PacketFactory.sendJavaEntityMotion(user, entity, motion);
            }
        });

        protocol.registerClientbound(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final boolean vehicle = wrapper.read(Types.BYTE) == VEHICLE_PREDICTION;
            final Position3f position = wrapper.read(BedrockTypes.POSITION_3F);
            final Position3f motion = wrapper.read(BedrockTypes.POSITION_3F);
            final Position2f rotation = new Position2f(wrapper.read(BedrockTypes.FLOAT_LE), wrapper.read(BedrockTypes.FLOAT_LE));
            final Float angularVelocity = wrapper.read(Types.BOOLEAN) ? wrapper.read(BedrockTypes.FLOAT_LE) : null;
            final boolean onGround = wrapper.read(Types.BOOLEAN);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final ClientPlayerEntity player = clientPlayer(user);
            if (player == null) return;
            final MovementCorrectionTiming timing = correctionTiming(user, tick);
            if (vehicle) {
                final VehiclePredictionStorage vehicles = user.get(VehiclePredictionStorage.class);
                final Entity ridden = user.get(EntityTracker.class).getEntityByRid(player.mountEntityRuntimeId());
                if (ridden == null || vehicles == null) return;
                ridden.setPosition(position);
                // The correction goes ahead of the vehicle move it belongs to.
                if (hasChannel(user, PlayerCorrection.CHANNEL)) {
                    send(user, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, new PlayerCorrection(ridden.javaId(), ridden.javaUuid(),
                        ridden.nativeActorSnapshot().lifetime(), 0, vehicles.context().epoch(), timing, position, motion, rotation, angularVelocity,
                        ridden.eyeOffset(), 0F, onGround));
                }
                final Position3f javaPosition = ridden.javaPosition();
                final PacketWrapper move = PacketWrapper.create(ClientboundPackets26_3.MOVE_VEHICLE, user);
                move.write(Types.DOUBLE, (double) javaPosition.x());
                move.write(Types.DOUBLE, (double) javaPosition.y());
                move.write(Types.DOUBLE, (double) javaPosition.z());
                move.write(Types.FLOAT, rotation.y());
                move.write(Types.FLOAT, rotation.x());
                move.send(BedrockProtocol.class);
                return;
            }
            player.setPosition(position);
            final PacketWrapper teleport = PacketWrapper.create(ClientboundPackets26_3.PLAYER_POSITION, user);
            player.writePlayerPositionPacketToClient(teleport, EnumSet.noneOf(Relative.class), false);
            // The correction goes ahead of the position packet, under the same teleport id.
            if (hasChannel(user, PlayerCorrection.CHANNEL)) {
                send(user, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, new PlayerCorrection(player.javaId(), player.javaUuid(),
                    player.nativeActorSnapshot().lifetime(), player.teleportId(), -1L, timing, position, motion, rotation, null,
                    player.eyeOffset(), 0F, onGround));
            }
            teleport.send(BedrockProtocol.class);
        });
    }

    /**
     * The server's change reaches the client at the newest input tick it has.
     */
    private static void sendMode(final UserConnection user) {
        final PlayerModeStorage modes = user.get(PlayerModeStorage.class);
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        if (modes != null) modes.send(user, true, predictions == null ? 0L : predictions.inputTick());
    }

    private static PlayerModeTiming timing(final UserConnection user, final long tick) {
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        return predictions == null ? null : predictions.timing(tick);
    }

    /**
     * A timing without an input frame when the tick is not in the remembered history.
     */
    private static MovementCorrectionTiming correctionTiming(final UserConnection user, final long tick) {
        final PlayerModeTiming timing = timing(user, tick);
        if (timing != null) {
            return new MovementCorrectionTiming(tick, timing.inputTick(), timing.inputFrame(), timing.historyStartTick(), timing.followingFrame());
        }
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        return new MovementCorrectionTiming(tick, predictions == null ? 0L : predictions.inputTick(), -1L,
            predictions == null ? 0L : predictions.oldestInputTick(), -1L);
    }

    private static ClientPlayerEntity clientPlayer(final UserConnection user) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        return tracker == null ? null : tracker.getClientPlayer();
    }

    static boolean hasChannel(final UserConnection user, final String channel) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        return channels != null && channels.hasChannel(channel);
    }

    /**
     * Sends a payload on a channel the client listens on; nothing when it does not.
     */
    static <T> void send(final UserConnection user, final String channel, final Type<T> type, final T value) {
        if (!hasChannel(user, channel)) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, channel);
        packet.write(type, value);
        packet.send(BedrockProtocol.class);
    }

}
