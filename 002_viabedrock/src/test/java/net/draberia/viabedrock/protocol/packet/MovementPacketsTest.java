/*
 * Drives a TranslatorSession with Java movement, use, dig and input packets and checks the Bedrock
 * packets the translator writes out on the session channel. It also checks the block acks that
 * come back inbound toward the client. It then checks the other direction, where Bedrock camera,
 * attribute and game type packets become payloads on the client's custom channels. Before each
 * test, connect() initialises the protocol on the session's user, registers the channels those
 * payloads use, spawns the client player and remembers tick 41 in the prediction storage. flags()
 * and nextUse() decode the parts of the Bedrock output that the tests compare.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerBlockUse;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.provider.CameraRotationProvider;
import net.draberia.viabedrock.protocol.rewriter.item.BedrockItemCodec;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class MovementPacketsTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test gets a fresh
     * session and channel and nothing queued leaks between tests.
     */
    private final TranslatorSession session = new TranslatorSession();

    @BeforeEach
    void connect() {
        new BedrockProtocol().init(this.session.user);
        // These are the channels the camera spline, flight and underwater speed tests later read
        // payloads from.
        this.session.user.get(ChannelStorage.class).addChannels(List.of(CameraPositionState.CHANNEL, CameraSplineState.CHANNEL,
            FlightMovementContext.CHANNEL, "viabedrock:underwater_movement"));
        // The two 1L ids and the 100 show up later: the break actions and the auth input path
        // carry 1, while the flight and underwater payloads carry 100.
        final ClientPlayerEntity player = this.session.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.session.user, 1L, 1L, 100, UUID.randomUUID()));
        // 65.62 is 64 + 1.62, so the move test can expect a Java feet y of 64 to go out as Bedrock
        // y 65.62.
        player.setPosition(new Position3f(0F, 65.62F, 0F));
        player.setInitiallySpawned();
        // With tick 41 remembered, the move test expects its auth input to carry tick 42 and the
        // client frame 9 to be stored against 42.
        this.session.user.get(PlayerPredictionStorage.class).remember(41L, null);
    }

    @Test
    void aMoveIsTheAuthInputOfTheNextTickWithTheRenderedRotation() {
        // Raw input 0x10 is expected back as exactly the JumpPressedRaw and JumpCurrentRaw bits of
        // the auth input flags.
        this.session.user.transformServerbound(serverbound(PlayerInput.CHANNEL, PlayerInput.TYPE, new PlayerInput(0x10)));
        // Client frame 9 and the delta (0, 0.42, 0) are both expected back: the delta in the auth
        // input, and the frame as the one recorded for tick 42.
        this.session.user.transformServerbound(serverbound(PlayerPrediction.CHANNEL, PlayerPrediction.TYPE, new PlayerPrediction(9L,
            Position3f.ZERO, new Position3f(0F, 0.42F, 0F), PlayerPosture.STANDING, false, false, true, false, 0F, false, false)));
        final ByteBuf move = packet(ServerboundPackets26_3.MOVE_PLAYER_POS_ROT.getId());
        // Java layout: doubles x 1, y 64, z 2, then floats yaw 90 and pitch 30, then the flags
        // byte 1.
        move.writeDouble(1D).writeDouble(64D).writeDouble(2D).writeFloat(90F).writeFloat(30F).writeByte(1);
        // The provider adds 1 to each component, so pitch 30 and yaw 90 become 31 and 91. The
        // providers are global to Via's manager, so the finally puts a plain provider back for the
        // other tests.
        Via.getManager().getProviders().use(CameraRotationProvider.class, new CameraRotationProvider() {
            @Override
            public Position2f renderedRotation(final UserConnection user, final Position3f fallback) {
                return new Position2f(fallback.x() + 1F, fallback.y() + 1F);
            }
        });
        try {
            assertFalse(this.session.user.transformServerbound(move));
        } finally {
            Via.getManager().getProviders().use(CameraRotationProvider.class, new CameraRotationProvider());
        }
        final ByteBuf input = this.session.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.PLAYER_AUTH_INPUT.getId(), Types.VAR_INT.readPrimitive(input));
        // Pitch comes first: 31 = 30 + 1 and 91 = 90 + 1, which proves the rendered rotation
        // replaced the packet's.
        assertEquals(List.of(31F, 91F), List.of(input.readFloatLE(), input.readFloatLE()));
        assertEquals(new Position3f(1F, 65.62F, 2F), BedrockTypes.POSITION_3F.read(input));
        // The head yaw follows the 8 bytes of the two-float move vector and takes the rendered yaw
        // 91 too.
        assertEquals(91F, input.skipBytes(8).readFloatLE()); // after the move vector
        assertEquals(BigInteger.ZERO.setBit(PlayerAuthInputData.JumpPressedRaw.getValue()).setBit(PlayerAuthInputData.JumpCurrentRaw.getValue()), flags(input));
        assertEquals(List.of(31F, 91F), List.of(input.skipBytes(3).readFloatLE(), input.readFloatLE())); // after input and play mode, interaction model
        // 42 = the remembered tick 41 + 1.
        assertEquals(42L, BedrockTypes.UNSIGNED_VAR_LONG.read(input));
        assertEquals(new Position3f(0F, 0.42F, 0F), BedrockTypes.POSITION_3F.read(input));
        assertEquals(9L, this.session.user.get(PlayerPredictionStorage.class).clientFrame(42L));
    }

    @Test
    void blockAndAirUsesTakeThePredictionsOfTheirSequences() {
        // The held use is what the trace below expects to turn sequence 8, which has no
        // prediction, into a repeat with trigger 2.
        this.session.user.transformServerbound(serverbound(PlayerBlockUse.CHANNEL, PlayerBlockUse.TYPE, new PlayerBlockUse(true)));
        // The prediction for sequence 7 carries cursor z 0.25, which differs from the packet's
        // 0.5. That makes it visible that the first transaction takes its cursor from the
        // prediction.
        this.session.user.transformServerbound(serverbound(BlockUsePrediction.AIR_CHANNEL, BlockUsePrediction.AIR_TYPE,
            new BlockUsePrediction(7, BlockUsePrediction.Result.PLACED, new Position3f(0.5F, 1F, 0.25F), true)));
        for (final int sequence : new int[]{7, 8}) {
            final ByteBuf use = packet(ServerboundPackets26_3.USE_ITEM_ON.getId());
            // Java USE_ITEM_ON layout: hand 0, block position, face 1, cursor 0.5/1/0.5, two false
            // flags, then the sequence.
            Types.VAR_INT.writePrimitive(use, 0);
            Types.BLOCK_POSITION1_14.write(use, new BlockPosition(3, 64, -2));
            Types.VAR_INT.writePrimitive(use, 1);
            use.writeFloat(0.5F).writeFloat(1F).writeFloat(0.5F).writeBoolean(false).writeBoolean(false);
            Types.VAR_INT.writePrimitive(use, sequence);
            assertFalse(this.session.user.transformServerbound(use));
        }
        this.session.user.transformServerbound(serverbound(ItemUsePrediction.CHANNEL, ItemUsePrediction.TYPE, new ItemUsePrediction(9, true)));
        final ByteBuf air = packet(ServerboundPackets26_3.USE_ITEM.getId());
        // Java USE_ITEM layout: hand 0, sequence 9, then yaw and pitch 0.
        Types.VAR_INT.writePrimitive(air, 0);
        Types.VAR_INT.writePrimitive(air, 9);
        air.writeFloat(0F).writeFloat(0F);
        assertFalse(this.session.user.transformServerbound(air));
        // The predicted placement with its cursor and the air use it lets follow, then the repeat
        // while held without a prediction, then the air use predicted to consume the item.
        assertEquals(List.of("0 1 (3, 64, -2) 0.25 1", "1 1 (0, 0, 0) 0.0 0", "0 2 (3, 64, -2) 0.5 0", "1 1 (0, 0, 0) 0.0 1"),
            List.of(this.nextUse(), this.nextUse(), this.nextUse(), this.nextUse()));
        // Exactly four transactions are written, with nothing else on the outbound side.
        assertNull(this.session.channel.readOutbound());
        // The client's predictions of all three sequences are settled, the air use's too.
        for (final int sequence : new int[]{7, 8, 9}) {
            final ByteBuf ack = this.session.channel.readInbound();
            assertEquals(ClientboundPackets26_3.BLOCK_CHANGED_ACK.getId(), Types.VAR_INT.readPrimitive(ack));
            assertEquals(sequence, Types.VAR_INT.readPrimitive(ack));
        }
    }

    @Test
    void diggingBecomesTheBedrockBreakActionsAndTheBreakOnlyWhereTheClientBreaksBlocks() {
        for (final int status : new int[]{0, 2}) {
            // Sequence is 5 + status, so the start dig carries 5 and the finish dig carries 7,
            // matching the acks read below.
            this.session.user.transformServerbound(dig(status, 5 + status));
        }
        for (final int action : new int[]{0, 2}) {
            final ByteBuf packet = this.session.channel.readOutbound();
            assertEquals(ServerboundBedrockPackets.PLAYER_ACTION.getId(), Types.VAR_INT.readPrimitive(packet));
            // Runtime id 1 of the player spawned in connect(), followed by the Bedrock action,
            // which equals the Java status here (0 and 2).
            assertEquals(1L, BedrockTypes.UNSIGNED_VAR_LONG.read(packet));
            assertEquals(action, BedrockTypes.VAR_INT.read(packet));
            assertEquals(new BlockPosition(3, 64, -2), BedrockTypes.BLOCK_POSITION.read(packet));
        }
        // The finished dig also produces a use transaction with action 2 for the same block and
        // success 1.
        assertEquals("2 1 (3, 64, -2) 0.0 1", this.nextUse());
        // The client's predictions of both sequences are settled.
        for (final int sequence : new int[]{5, 7}) {
            final ByteBuf ack = this.session.channel.readInbound();
            assertEquals(ClientboundPackets26_3.BLOCK_CHANGED_ACK.getId(), Types.VAR_INT.readPrimitive(ack));
            assertEquals(sequence, Types.VAR_INT.readPrimitive(ack));
        }

        // Once block breaking is server-authoritative, a start dig must produce no outbound packet
        // at all.
        this.session.user.get(GameSessionStorage.class).setBlockBreakingServerAuthoritative(true);
        this.session.user.transformServerbound(dig(0, 8));
        assertNull(this.session.channel.readOutbound());
    }

    /**
     * Builds a Java PLAYER_ACTION: status, block (3, 64, -2), face byte 1, then the sequence
     * number that the ack should echo.
     */
    private static ByteBuf dig(final int status, final int sequence) {
        final ByteBuf dig = packet(ServerboundPackets26_3.PLAYER_ACTION.getId());
        Types.VAR_INT.writePrimitive(dig, status);
        Types.BLOCK_POSITION1_14.write(dig, new BlockPosition(3, 64, -2));
        dig.writeByte(1);
        Types.VAR_INT.writePrimitive(dig, sequence);
        return dig;
    }

    @Test
    void sneakingDownWhileRidingGetsOffTheVehicle() {
        // Mounts the client player on runtime id 2; the interact packet must name 2 as its target.
        this.session.user.get(EntityTracker.class).getClientPlayer().setMountEntityRuntimeId(2L);
        // Two identical 0x20 input packets are sent so the test can prove that only the first one
        // asks to get off.
        for (int i = 0; i < 2; i++) {
            final ByteBuf keys = packet(ServerboundPackets26_3.PLAYER_INPUT.getId());
            keys.writeByte(0x20);
            this.session.user.transformServerbound(keys);
        }
        final ByteBuf interact = this.session.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.INTERACT.getId(), Types.VAR_INT.readPrimitive(interact));
        // Action byte 3 aimed at runtime id 2, the mount set above.
        assertEquals(List.of(3, 2L), List.of((int) interact.readUnsignedByte(), BedrockTypes.UNSIGNED_VAR_LONG.read(interact)));
        // Held down, it doesn't ask again.
        assertNull(this.session.channel.readOutbound());
    }

    @Test
    void aClientThatStopsSendingItsRawInputHasNoneLeft() {
        this.session.user.transformServerbound(serverbound(PlayerInput.CHANNEL, PlayerInput.TYPE, new PlayerInput(0x10)));
        // Unregistering the PlayerInput channel must drop the 0x10 raw input sent just before, so
        // the following move has no flags set.
        this.session.user.transformServerbound(serverbound("minecraft:unregister", Types.REMAINING_BYTES, PlayerInput.CHANNEL.getBytes(StandardCharsets.UTF_8)));
        final ByteBuf move = packet(ServerboundPackets26_3.MOVE_PLAYER_POS_ROT.getId());
        move.writeDouble(1D).writeDouble(64D).writeDouble(2D).writeFloat(90F).writeFloat(30F).writeByte(1);
        this.session.user.transformServerbound(move);
        final ByteBuf input = this.session.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.PLAYER_AUTH_INPUT.getId(), Types.VAR_INT.readPrimitive(input));
        // 32 = 8 bytes of rotation + 12 of position + 8 of move vector + 4 of head yaw.
        input.skipBytes(32); // rotation, position, move vector, head yaw
        assertEquals(BigInteger.ZERO, flags(input));
    }

    /**
     * The input flags: a var-int of more than 64 bits.
     */
    private static BigInteger flags(final ByteBuf input) {
        // A BigInteger is used because the flags can exceed 64 bits, which a long can't hold
        // without losing the high groups.
        BigInteger flags = BigInteger.ZERO;
        int shift = 0;
        byte group;
        do {
            group = input.readByte();
            // Each byte adds its low 7 bits at the next 7-bit offset. For example, 0x81 then 0x01
            // gives 1 | (1 << 7) = 129.
            flags = flags.or(BigInteger.valueOf(group & 0x7F).shiftLeft(shift));
            shift += 7;
        } while ((group & 0x80) != 0);
        return flags;
    }

    /**
     * The action, trigger, block, cursor z and predicted success of the next use transaction.
     */
    private String nextUse() {
        final ByteBuf transaction = this.session.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.INVENTORY_TRANSACTION.getId(), Types.VAR_INT.readPrimitive(transaction));
        // Checks request id 0, then transaction type 2 after two skipped bytes, so every decoded
        // use goes through the same transaction type.
        assertEquals(List.of(0, 2), List.of(BedrockTypes.VAR_INT.read(transaction), BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(transaction.skipBytes(2))));
        // One byte is skipped before the action var-int, and the trigger byte follows the action.
        final int action = BedrockTypes.VAR_INT.read(transaction.skipBytes(1));
        final int trigger = transaction.readByte();
        final BlockPosition block = BedrockTypes.BLOCK_POSITION.read(transaction);
        transaction.readByte(); // face
        assertEquals(List.of(0, 0), List.of(BedrockTypes.VAR_INT.read(transaction), BedrockItemCodec.readNewStack(transaction, -1).identifier())); // slot 0, empty hand
        BedrockTypes.POSITION_3F.read(transaction); // player
        // Only the z of the click position is kept; z is the component where predicted (0.25) and
        // packet (0.5) cursors differ.
        final float cursorZ = BedrockTypes.POSITION_3F.read(transaction).z();
        BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(transaction); // block state
        // The last byte is the predicted-success flag, written as 0 or 1 in the returned string.
        return action + " " + trigger + " (" + block.x() + ", " + block.y() + ", " + block.z() + ") " + cursorZ + " "
            + transaction.readByte();
    }

    @Test
    void aSplineTravelsTheFreeRequestUnderItsSequence() {
        final ByteBuf camera = packet(ClientboundBedrockPackets.CAMERA_INSTRUCTION.getId());
        // The preset index 1 is written little-endian, as Bedrock expects.
        camera.writeBoolean(true).writeIntLE(1); // set: the free preset
        camera.writeBoolean(false).writeBoolean(false).writeBoolean(false);
        camera.writeBoolean(false).writeBoolean(false).writeBoolean(false).writeBoolean(false).writeBoolean(false);
        camera.writeBoolean(false).writeBoolean(false).writeBoolean(false).writeBoolean(false); // clear, fade, target, remove target
        camera.writeBoolean(false); // field of view
        // The 3F after the spline flag is expected back as the last value of the
        // CameraSplineState.
        camera.writeBoolean(true).writeFloatLE(3F).writeBoolean(false); // spline of no type
        // Point count 2, followed by six floats that form the two vectors (0, 70, 0) and (10, 75,
        // 5).
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(camera, 2);
        camera.writeFloatLE(0F).writeFloatLE(70F).writeFloatLE(0F).writeFloatLE(10F).writeFloatLE(75F).writeFloatLE(5F);
        assertFalse(this.session.user.transformClientbound(camera));
        final CameraPositionState state = this.session.payload(CameraPositionState.CHANNEL, CameraPositionState.TYPE);
        // The spline state must reuse the sequence of the position state sent for the same
        // instruction, so both belong to one request on the client.
        assertEquals(new CameraSplineState(state.sequence(), List.of(new CameraPose.Vector(0F, 70F, 0F), new CameraPose.Vector(10F, 75F, 5F)), 3F),
            this.session.payload(CameraSplineState.CHANNEL, CameraSplineState.TYPE));
    }

    @Test
    void theUnderwaterSpeedAttributeReachesTheClient() {
        final ByteBuf attributes = packet(ClientboundBedrockPackets.UPDATE_ATTRIBUTES.getId());
        // Runtime id 1, then a count of one attribute.
        BedrockTypes.UNSIGNED_VAR_LONG.write(attributes, 1L);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(attributes, 1);
        // Of these six floats, only 0.06 is expected to reach the client payload.
        attributes.writeFloatLE(0F).writeFloatLE(3.4E38F).writeFloatLE(0.06F).writeFloatLE(0F).writeFloatLE(3.4E38F).writeFloatLE(0.02F);
        BedrockTypes.STRING.write(attributes, "minecraft:underwater_movement");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(attributes, 0);
        // Modifier count 0, then tick 42.
        BedrockTypes.UNSIGNED_VAR_LONG.write(attributes, 42L);
        assertFalse(this.session.user.transformClientbound(attributes));
        final ByteBuf speed = Unpooled.wrappedBuffer(this.session.payload("viabedrock:underwater_movement", Types.REMAINING_BYTES));
        // The payload starts with Java entity id 100, not runtime id 1, and then carries the speed
        // as a big-endian float.
        assertEquals(100, Types.VAR_INT.readPrimitive(speed));
        assertEquals(0.06F, speed.readFloat());
    }

    @Test
    void aGameTypeChangeSendsThePlayersFlightPhysics() {
        final ByteBuf gameType = packet(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE.getId());
        BedrockTypes.VAR_INT.write(gameType, GameType.Creative.getValue());
        assertFalse(this.session.user.transformClientbound(gameType));
        final FlightMovementContext flight = this.session.payload(FlightMovementContext.CHANNEL, FlightMovementContext.TYPE);
        // The payload names the player by its Java entity id 100 and carries the new game type.
        assertEquals(List.of(100, GameType.Creative.getValue()), List.of(flight.entityId(), flight.gameType()));
        assertEquals(List.of(1F, 1F), List.of(flight.frictionModifier(), flight.dragModifier()));
    }

}
