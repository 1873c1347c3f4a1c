package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.Set;

import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.BoatPlacement;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.MovementCorrectionTiming;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerModeTiming;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.PlayerActionPacketFactory;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.data.enums.java.Relative;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.provider.CameraRotationProvider;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerModeStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's say over the client player: input locks, game type and abilities, effects, motion
 * and movement corrections. They reach the client as the mod's payloads, tied to the input ticks
 * the client's frames were sent with. The client's moves and block uses go the other way, as the
 * player's Bedrock input and use transactions.
 */
public final class PlayerPackets {

    private static final int VEHICLE_PREDICTION = 1;
    private static final String UNDERWATER_MOVEMENT_CHANNEL = "viabedrock:underwater_movement";
    private static final int USE_ITEM = 2;
    private static final int CLICK_BLOCK = 0;
    private static final int CLICK_AIR = 1;
    private static final int BREAK_BLOCK = 2;
    private static final int START_DESTROY_BLOCK = 0;
    private static final int ABORT_DESTROY_BLOCK = 1;
    private static final int STOP_DESTROY_BLOCK = 2;
    private static final int NO_FACE = -1;
    private static final BlockPosition AIR = new BlockPosition(0, 0, 0);
    private static final int TRIGGER_PLAYER_INPUT = 1;
    private static final int TRIGGER_SIMULATION_TICK = 2;
    /**
     * How far a boat is placed on water, as far as the Java client reaches blocks.
     */
    private static final float BOAT_REACH = 5F;

    private PlayerPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        // Each Java move of the player is the player's input for the next Bedrock tick.
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_POS, null, wrapper -> {
            wrapper.cancel();
            final Position3f position = new Position3f(wrapper.read(Types.DOUBLE).floatValue(), wrapper.read(Types.DOUBLE).floatValue(), wrapper.read(Types.DOUBLE).floatValue());
            sendAuthInput(wrapper.user(), position, null, wrapper.read(Types.UNSIGNED_BYTE));
        });
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_POS_ROT, null, wrapper -> {
            wrapper.cancel();
            final Position3f position = new Position3f(wrapper.read(Types.DOUBLE).floatValue(), wrapper.read(Types.DOUBLE).floatValue(), wrapper.read(Types.DOUBLE).floatValue());
            final float yaw = wrapper.read(Types.FLOAT);
            sendAuthInput(wrapper.user(), position, new Position2f(wrapper.read(Types.FLOAT), yaw), wrapper.read(Types.UNSIGNED_BYTE));
        });
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_ROT, null, wrapper -> {
            wrapper.cancel();
            final float yaw = wrapper.read(Types.FLOAT);
            sendAuthInput(wrapper.user(), null, new Position2f(wrapper.read(Types.FLOAT), yaw), wrapper.read(Types.UNSIGNED_BYTE));
        });
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_STATUS_ONLY, null, wrapper -> {
            wrapper.cancel();
            sendAuthInput(wrapper.user(), null, null, wrapper.read(Types.UNSIGNED_BYTE));
        });
        // The keys the player holds; sneaking down while riding gets off the vehicle.
        protocol.registerServerbound(ServerboundPackets26_3.PLAYER_INPUT, null, wrapper -> {
            wrapper.cancel();
            final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
            if (input == null) return;
            final PlayerInput keys = new PlayerInput(wrapper.read(Types.UNSIGNED_BYTE));
            final ClientPlayerEntity player = clientPlayer(wrapper.user());
            if (keys.sneaking() && !input.standardInput().sneaking() && player != null && player.mountEntityRuntimeId() != -1L) {
                PlayerActionPacketFactory.sendBedrockDismount(wrapper.user(), player.mountEntityRuntimeId(), player.position());
            }
            input.recordStandardInput(keys);
        });
        protocol.registerServerbound(ServerboundPackets26_3.USE_ITEM_ON, null, PlayerPackets::useItemOn);
        // A use in the air carries whether the client predicted it to consume the held item. A
        // boat is placed by a click on the water the player looks at, which Java does not click.
        protocol.registerServerbound(ServerboundPackets26_3.USE_ITEM, null, wrapper -> {
            wrapper.cancel();
            wrapper.read(Types.VAR_INT); // hand
            final int sequence = wrapper.read(Types.VAR_INT);
            final float yaw = wrapper.read(Types.FLOAT);
            final float pitch = wrapper.read(Types.FLOAT);
            final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
            final ItemUsePrediction prediction = input == null ? null : input.takeItemUsePrediction(sequence);
            final BoatPlacement.Hit water = boatWaterHit(wrapper.user(), yaw, pitch);
            if (water != null) {
                sendUseItem(wrapper.user(), CLICK_BLOCK, TRIGGER_PLAYER_INPUT, water.position(), water.face(), water.click(),
                    wrapper.user().get(ChunkTracker.class).getBlockState(water.position()), prediction != null && prediction.consumed());
                acknowledge(wrapper.user(), sequence);
                return;
            }
            sendUseItem(wrapper.user(), CLICK_AIR, TRIGGER_PLAYER_INPUT, AIR, NO_FACE, Position3f.ZERO, 0, prediction != null && prediction.consumed());
            acknowledge(wrapper.user(), sequence);
        });

        protocol.registerServerbound(ServerboundPackets26_3.PLAYER_ACTION, null, PlayerPackets::playerAction);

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

        // The underwater movement speed goes to the client's water physics; attributes of the tick
        // of the player's last effect carry that tick's timing.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_ATTRIBUTES, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            Float underwaterSpeed = null;
            for (int i = 0; i < count; i++) {
                wrapper.read(BedrockTypes.FLOAT_LE); // min
                wrapper.read(BedrockTypes.FLOAT_LE); // max
                final float value = wrapper.read(BedrockTypes.FLOAT_LE);
                wrapper.read(BedrockTypes.FLOAT_LE); // default min
                wrapper.read(BedrockTypes.FLOAT_LE); // default max
                wrapper.read(BedrockTypes.FLOAT_LE); // default
                if (wrapper.read(BedrockTypes.STRING).equals("minecraft:underwater_movement")) underwaterSpeed = value;
                final int modifiers = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                for (int j = 0; j < modifiers; j++) {
                    wrapper.read(BedrockTypes.STRING); // id
                    wrapper.read(BedrockTypes.STRING); // name
                    wrapper.read(BedrockTypes.FLOAT_LE); // amount
                    wrapper.read(BedrockTypes.INT_LE); // operation
                    wrapper.read(BedrockTypes.INT_LE); // operand
                    wrapper.read(Types.BOOLEAN); // serializable
                }
            }
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final Entity entity = user.get(EntityTracker.class).getEntityByRid(runtimeId);
            if (entity != null && underwaterSpeed != null && hasChannel(user, UNDERWATER_MOVEMENT_CHANNEL)) {
                final PacketWrapper speed = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
                speed.write(Types.STRING, UNDERWATER_MOVEMENT_CHANNEL);
                speed.write(Types.VAR_INT, entity.javaId());
                speed.write(Types.FLOAT, underwaterSpeed);
                speed.send(BedrockProtocol.class);
            }
            PlayerModeStorage.sendAttributeTiming(user, runtimeId, tick);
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
                    entity.lifetime(), vehicle, vehicle ? vehicles.context().epoch() : -1L, motion, correctionTiming(user, tick)));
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
                        ridden.lifetime(), 0, vehicles.context().epoch(), timing, position, motion, rotation, angularVelocity,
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
                    player.lifetime(), player.teleportId(), -1L, timing, position, motion, rotation, null,
                    player.eyeOffset(), 0F, onGround));
            }
            teleport.send(BedrockProtocol.class);
        });
    }

    /**
     * Sends the player's input for the next tick: the moved position and rotation (pitch x, yaw y),
     * the rotation on screen, the raw jump/sneak state and posture transitions, and the motion of
     * the client's waiting prediction, which is remembered under that tick. Before the player spawns
     * nothing is sent and the edges wait. The Bedrock fields, in this order: pitch, yaw, position,
     * move vector (none), head yaw, input flags, input mode (mouse), play mode (normal), interaction
     * model (crosshair), interaction rotation, tick, motion, analogue move vector (none), camera
     * orientation (the look) and raw move vector (none).
     */
    private static void sendAuthInput(final UserConnection user, final Position3f position, final Position2f rotation, final short flags) {
        final ClientPlayerEntity player = clientPlayer(user);
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        final PlayerInputStorage input = user.get(PlayerInputStorage.class);
        if (player == null || predictions == null || input == null) return;
        if (position != null) player.setPosition(position.add(0F, player.eyeOffset(), 0F));
        if (rotation != null) player.setRotation(new Position3f(rotation.x(), rotation.y(), rotation.y()));
        player.setOnGround((flags & 1) != 0);
        final PlayerPrediction prediction = predictions.take();
        if (!player.isInitiallySpawned() || player.position() == null) {
            input.deferButtonEvents();
            if (prediction != null) predictions.deferPostureTransitions(prediction);
            return;
        }
        final CameraRotationProvider provider = Via.getManager().getProviders().get(CameraRotationProvider.class);
        final Position2f rendered = (provider != null ? provider : new CameraRotationProvider()).renderedRotation(user, player.javaRotation());
        final Set<PlayerAuthInputData> inputData = input.takeButtonEvents();
        if (prediction != null) inputData.addAll(predictions.postureTransitions(prediction));
        BigInteger bits = BigInteger.ZERO;
        for (final PlayerAuthInputData data : inputData) {
            bits = bits.setBit(data.getValue());
        }
        final long tick = predictions.inputTick() + 1;
        final PacketWrapper authInput = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_AUTH_INPUT, user);
        authInput.write(BedrockTypes.FLOAT_LE, rendered.x());
        authInput.write(BedrockTypes.FLOAT_LE, rendered.y());
        authInput.write(BedrockTypes.POSITION_3F, player.position());
        authInput.write(BedrockTypes.FLOAT_LE, 0F);
        authInput.write(BedrockTypes.FLOAT_LE, 0F);
        authInput.write(BedrockTypes.FLOAT_LE, rendered.y());
        // The flags are a var-int of more than 64 bits: 7 bits a byte, low bits first.
        do {
            final int group = bits.intValue() & 0x7F;
            bits = bits.shiftRight(7);
            authInput.write(Types.BYTE, (byte) (bits.signum() == 0 ? group : group | 0x80));
        } while (bits.signum() != 0);
        authInput.write(BedrockTypes.UNSIGNED_VAR_INT, 1);
        authInput.write(BedrockTypes.UNSIGNED_VAR_INT, 0);
        authInput.write(BedrockTypes.VAR_INT, 1);
        authInput.write(BedrockTypes.FLOAT_LE, rendered.x());
        authInput.write(BedrockTypes.FLOAT_LE, rendered.y());
        authInput.write(BedrockTypes.UNSIGNED_VAR_LONG, tick);
        authInput.write(BedrockTypes.POSITION_3F, prediction == null ? Position3f.ZERO : prediction.motion());
        authInput.write(BedrockTypes.FLOAT_LE, 0F);
        authInput.write(BedrockTypes.FLOAT_LE, 0F);
        final double pitch = Math.toRadians(rendered.x());
        final double yaw = Math.toRadians(rendered.y());
        authInput.write(BedrockTypes.POSITION_3F, new Position3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch))));
        authInput.write(BedrockTypes.FLOAT_LE, 0F);
        authInput.write(BedrockTypes.FLOAT_LE, 0F);
        authInput.sendToServer(BedrockProtocol.class);
        predictions.remember(tick, prediction);
    }

    /**
     * The Java use of the held item on a block becomes the Bedrock click-block transaction, with the
     * client's prediction of the same sequence for the cursor and the result; uses repeated while
     * the use key stays held are simulation ticks. A prediction that lets a use in the air follow
     * sends that click-air transaction after it.
     */
    private static void useItemOn(final PacketWrapper wrapper) {
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        wrapper.read(Types.VAR_INT); // hand
        final BlockPosition block = wrapper.read(Types.BLOCK_POSITION1_14);
        final int face = wrapper.read(Types.VAR_INT);
        final Position3f cursor = new Position3f(wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT));
        wrapper.read(Types.BOOLEAN); // inside block
        wrapper.read(Types.BOOLEAN); // world border hit
        final int sequence = wrapper.read(Types.VAR_INT);
        final PlayerInputStorage input = user.get(PlayerInputStorage.class);
        if (input == null) return;
        final BlockUsePrediction prediction = input.takeBlockUsePrediction(sequence);
        final int trigger = input.takeBlockUseRepeat() ? TRIGGER_SIMULATION_TICK : TRIGGER_PLAYER_INPUT;
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        sendUseItem(user, CLICK_BLOCK, trigger, block, face, prediction == null ? cursor : prediction.cursor(),
            chunks == null ? 0 : chunks.getBlockState(block), prediction != null && prediction.result() != BlockUsePrediction.Result.FAILED);
        if (prediction != null && prediction.airAllowed()) {
            sendUseItem(user, CLICK_AIR, trigger, AIR, NO_FACE, Position3f.ZERO, 0, false);
        }
        acknowledge(user, sequence);
    }

    /**
     * Digging a block, where the server leaves block breaking to the client: the Bedrock player
     * actions, then the break itself once the block is destroyed, at once in creative. Where the
     * server breaks blocks itself, or for the other actions (dropping, swapping, releasing an
     * item), nothing is sent. The client's prediction of the block is settled either way.
     */
    private static void playerAction(final PacketWrapper wrapper) {
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final int status = wrapper.read(Types.VAR_INT);
        final BlockPosition block = wrapper.read(Types.BLOCK_POSITION1_14);
        final int face = wrapper.read(Types.BYTE);
        final int sequence = wrapper.read(Types.VAR_INT);
        final ClientPlayerEntity player = clientPlayer(user);
        final GameSessionStorage session = user.get(GameSessionStorage.class);
        final PlayerActionType action = switch (status) {
            case START_DESTROY_BLOCK -> PlayerActionType.StartBreak;
            case ABORT_DESTROY_BLOCK -> PlayerActionType.AbortBreak;
            case STOP_DESTROY_BLOCK -> PlayerActionType.StopBreak;
            default -> null;
        };
        if (action != null && player != null && session != null && !session.isBlockBreakingServerAuthoritative()) {
            PlayerActionPacketFactory.sendBedrockPlayerAction(user, player.runtimeId(), action, block, block, face);
            if (action == PlayerActionType.StopBreak || action == PlayerActionType.StartBreak && player.javaGameMode() == GameMode.CREATIVE) {
                final ChunkTracker chunks = user.get(ChunkTracker.class);
                sendUseItem(user, BREAK_BLOCK, TRIGGER_PLAYER_INPUT, block, face, Position3f.ZERO, chunks == null ? 0 : chunks.getBlockState(block), true);
            }
        }
        acknowledge(user, sequence);
    }

    /**
     * Settles the client's predicted block changes up to this sequence.
     */
    private static void acknowledge(final UserConnection user, final int sequence) {
        final PacketWrapper ack = PacketWrapper.create(ClientboundPackets26_3.BLOCK_CHANGED_ACK, user);
        ack.write(Types.VAR_INT, sequence);
        ack.send(BedrockProtocol.class);
    }

    /**
     * The water a held boat is placed on, seen from the player's eyes along the look; null without
     * a boat in hand or water in reach.
     */
    private static BoatPlacement.Hit boatWaterHit(final UserConnection user, final float yaw, final float pitch) {
        final ClientPlayerEntity player = clientPlayer(user);
        final InventoryTracker inventories = user.get(InventoryTracker.class);
        final ItemRewriter items = user.get(ItemRewriter.class);
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        final BlockStateRewriter blocks = user.get(BlockStateRewriter.class);
        if (player == null || player.position() == null || inventories == null || items == null || chunks == null || blocks == null
            || !BoatPlacement.isBoat(items.itemIdentifier(inventories.getInventoryContainer().getSelectedHotbarItem()))) {
            return null;
        }
        return BoatPlacement.waterHit(player.position(), yaw, pitch, BOAT_REACH, position -> {
            final BlockState state = blocks.bedrockState(chunks.getBlockState(position));
            return state == null ? null : state.namespacedIdentifier();
        });
    }

    /**
     * Sends a use of the held hotbar stack. The Bedrock fields after the header: action, trigger,
     * block, face, hotbar slot, held stack (without its user data), player position, cursor, block
     * state, whether the client predicted success, and no cooldown.
     */
    private static void sendUseItem(final UserConnection user, final int action, final int trigger, final BlockPosition block, final int face,
                                    final Position3f cursor, final int blockState, final boolean success) {
        final ClientPlayerEntity player = clientPlayer(user);
        final InventoryTracker inventories = user.get(InventoryTracker.class);
        if (player == null || player.position() == null || inventories == null) return;
        final InventoryContainer inventory = inventories.getInventoryContainer();
        final BedrockItem held = inventory.getSelectedHotbarItem();
        final PacketWrapper transaction = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, user);
        transaction.write(BedrockTypes.VAR_INT, 0); // no legacy request
        transaction.write(Types.BOOLEAN, false); // nor legacy slots
        transaction.write(Types.BOOLEAN, true);
        transaction.write(BedrockTypes.UNSIGNED_VAR_INT, USE_ITEM);
        transaction.write(Types.BOOLEAN, false); // no inventory actions
        transaction.write(BedrockTypes.VAR_INT, action);
        transaction.write(Types.BYTE, (byte) trigger);
        transaction.write(BedrockTypes.BLOCK_POSITION, block);
        transaction.write(Types.BYTE, (byte) face);
        transaction.write(BedrockTypes.VAR_INT, inventory.getSelectedHotbarSlot());
        writeHeldStack(transaction, held);
        transaction.write(BedrockTypes.POSITION_3F, player.position());
        transaction.write(BedrockTypes.POSITION_3F, cursor);
        transaction.write(BedrockTypes.UNSIGNED_VAR_INT, blockState);
        transaction.write(Types.BYTE, (byte) (success ? 1 : 0));
        transaction.write(Types.BYTE, (byte) 0); // no cooldown
        transaction.sendToServer(BedrockProtocol.class);
    }

    /**
     * The held stack of a use transaction in the newer item layout, without its user data: short LE
     * id, count, aux value, network id (of the stack-id kind) and block state; an empty hand has
     * every field zero.
     */
    static void writeHeldStack(final PacketWrapper transaction, final BedrockItem held) {
        final BedrockItem stack = held.isEmpty() ? BedrockItem.empty() : held;
        final ItemRewriter items = transaction.user().get(ItemRewriter.class);
        final boolean shield = items != null && stack.identifier() == items.shieldId();
        transaction.write(BedrockTypes.SHORT_LE, (short) stack.identifier());
        transaction.write(BedrockTypes.SHORT_LE, (short) stack.amount());
        transaction.write(BedrockTypes.UNSIGNED_VAR_INT, (int) stack.data());
        transaction.write(Types.BOOLEAN, stack.netId() != null);
        if (stack.netId() != null) {
            transaction.write(BedrockTypes.UNSIGNED_VAR_INT, 0);
            transaction.write(BedrockTypes.VAR_INT, stack.netId());
        }
        transaction.write(BedrockTypes.UNSIGNED_VAR_INT, stack.blockRuntimeId());
        transaction.write(BedrockTypes.UNSIGNED_VAR_INT, shield ? 18 : 10); // user data: no tag, nothing to place on or break
        transaction.write(BedrockTypes.SHORT_LE, (short) 0);
        transaction.write(BedrockTypes.INT_LE, 0);
        transaction.write(BedrockTypes.INT_LE, 0);
        if (shield) transaction.write(BedrockTypes.LONG_LE, 0L); // blocking tick
    }

    /**
     * The server's change reaches the client at the newest input tick it has.
     */
    private static void sendMode(final UserConnection user) {
        final PlayerModeStorage modes = user.get(PlayerModeStorage.class);
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        if (modes != null) modes.send(user, true, predictions == null ? 0L : predictions.inputTick());
        // The player's flight physics follow its game types and vertical fly speed, with Bedrock's
        // own air drag unscaled.
        final ClientPlayerEntity player = clientPlayer(user);
        final GameSessionStorage session = user.get(GameSessionStorage.class);
        if (player != null) {
            send(user, FlightMovementContext.CHANNEL, FlightMovementContext.TYPE, new FlightMovementContext(player.javaId(), player.gameType().getValue(),
                (session == null ? GameType.Survival : session.getLevelGameType()).getValue(),
                player.abilities().getFloatValue(AbilitiesIndex.VerticalFlySpeed), false, 1F, 1F));
        }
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

    /**
     * The correction of a server teleport of the client's player, ahead of its position packet and
     * under the same teleport id.
     */
    static void sendTeleportCorrection(final UserConnection user, final ClientPlayerEntity player, final long tick, final Position3f position, final boolean onGround) {
        send(user, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, PlayerCorrection.teleport(player.javaId(), player.javaUuid(),
            player.lifetime(), player.teleportId(), correctionTiming(user, tick), position, player.eyeOffset(), onGround));
    }

    static boolean hasChannel(final UserConnection user, final String channel) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        return channels != null && channels.hasChannel(channel);
    }

    /**
     * Sends a payload on a channel the client listens on; nothing when it does not.
     */
    public static <T> void send(final UserConnection user, final String channel, final Type<T> type, final T value) {
        if (!hasChannel(user, channel)) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, channel);
        packet.write(type, value);
        packet.send(BedrockProtocol.class);
    }

}
