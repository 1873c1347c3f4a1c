/*
 * Tests how Bedrock player state becomes the custom payloads and Java packets the client needs:
 * input locks, game mode and abilities, movement effects, timing, motion, position corrections and
 * camera instructions. connect() registers the payload channels, spawns the client player with
 * Java id 100 and remembers input ticks 40 and 41. Each test builds a raw Bedrock packet with
 * bedrock(), transforms it and reads the client's output in order with next() and payload().
 * Several payloads carry the tick and prediction frame, looked up from PlayerPredictionStorage
 * through the tick in the packet.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.PlayerUpdateTiming;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerPacketsTest {

    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;
    private final EmbeddedChannel channel = this.session.channel;
    private ClientPlayerEntity player;

    @BeforeEach
    void connect() {
        // Sets up the protocol's storages on this user before any of them are used.
        new BedrockProtocol().init(this.user);
        // Payloads are only sent on registered channels, so every channel the tests read is added
        // here.
        this.user.get(ChannelStorage.class).addChannels(List.of("viabedrock:actor_state_v7", PlayerInputPermissions.CHANNEL, PlayerModeMessage.CHANNEL,
            MovementEffect.CHANNEL, ActorMotionCommand.CHANNEL, PlayerCorrection.CHANNEL, CameraPositionState.CHANNEL, CameraTrackingState.CHANNEL,
            CameraFollowState.CHANNEL));
        // Java entity id 100 is the id the payloads report for the player.
        this.player = this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 100, UUID.randomUUID()));
        // Eye height 65.62, so the feet are at 64.
        this.player.setPosition(new Position3f(0F, 65.62F, 0F));
        this.player.setInitiallySpawned();
        // Input ticks 40 and 41 went out before the client sent a frame.
        this.user.get(PlayerPredictionStorage.class).remember(40L, null);
        this.user.get(PlayerPredictionStorage.class).remember(41L, null);
    }

    @Test
    void inputLocksReachTheClient() {
        // The player is marked joined before the input locks are translated.
        this.user.get(PlayerInputStorage.class).markJoined();
        final ByteBuf locks = bedrock(ClientboundBedrockPackets.UPDATE_CLIENT_INPUT_LOCKS);
        // Lock bit 6 is the only bit set, and it reaches the client unchanged.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(locks, 1 << 6);
        BedrockTypes.POSITION_3F.write(locks, Position3f.ZERO);
        assertFalse(this.user.transformClientbound(locks));
        // A minecraft:register payload is sent first; it is checked by channel and not read.
        this.payload("minecraft:register");
        assertEquals(new PlayerInputPermissions(1 << 6), PlayerInputPermissions.TYPE.read(this.payload(PlayerInputPermissions.CHANNEL)));
    }

    @Test
    void gameTypeAndAbilitiesBecomePlayerModes() {
        final ByteBuf gameType = bedrock(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE);
        // A game type change alone yields a mode message; in creative, MayFly is set.
        BedrockTypes.VAR_INT.write(gameType, GameType.Creative.getValue());
        assertFalse(this.user.transformClientbound(gameType));
        final PlayerModeMessage creative = PlayerModeMessage.TYPE.read(this.payload(PlayerModeMessage.CHANNEL));
        assertEquals(GameType.Creative.getValue(), creative.state().gameType());
        assertTrue(creative.state().abilities().getBooleanValue(AbilitiesIndex.MayFly));

        // The commands layer takes flight away again.
        final ByteBuf abilities = bedrock(ClientboundBedrockPackets.UPDATE_ABILITIES);
        // Unique id 1, two permission bytes, then one layer.
        abilities.writeLongLE(1L).writeByte(1).writeByte(0).writeByte(1);
        // Layer type 3 marks MayFly as set and gives it value 0, which turns flight off over the
        // creative default.
        abilities.writeShortLE(3).writeIntLE(1 << AbilitiesIndex.MayFly.getValue()).writeIntLE(0);
        abilities.writeFloatLE(0.05F).writeFloatLE(1F).writeFloatLE(0.1F);
        assertFalse(this.user.transformClientbound(abilities));
        final PlayerModeMessage commanded = PlayerModeMessage.TYPE.read(this.payload(PlayerModeMessage.CHANNEL));
        // Mode messages are numbered one after another, so the client can order them.
        assertEquals(creative.sequence() + 1, commanded.sequence());
        assertFalse(commanded.state().abilities().getBooleanValue(AbilitiesIndex.MayFly));
    }

    @Test
    void movementEffectCarriesTheFrameOfItsTick() {
        // Tick 42 is remembered with frame 9, the frame the payload must carry.
        this.user.get(PlayerPredictionStorage.class).remember(42L, prediction(9L));
        final ByteBuf effect = bedrock(ClientboundBedrockPackets.MOVEMENT_EFFECT);
        BedrockTypes.UNSIGNED_VAR_LONG.write(effect, 1L);
        // Effect type 2 lasting 20, for tick 42.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(effect, 2);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(effect, 20);
        BedrockTypes.UNSIGNED_VAR_LONG.write(effect, 42L);
        assertFalse(this.user.transformClientbound(effect));
        // Runtime id 1 becomes Java entity id 100, and tick 42 is paired with its remembered frame
        // 9.
        assertEquals(new MovementEffect(100, 2, 20, 42L, 9L, 42L, 9L, 40L), MovementEffect.TYPE.read(this.payload(MovementEffect.CHANNEL)));
    }

    @Test
    void anEffectOnThePlayerSendsTheTimingOfItsTick() {
        this.user.get(ChannelStorage.class).addChannels(List.of(PlayerUpdateTiming.CHANNEL));
        this.user.get(PlayerPredictionStorage.class).remember(42L, prediction(9L));
        final ByteBuf effect = bedrock(ClientboundBedrockPackets.MOB_EFFECT);
        BedrockTypes.UNSIGNED_VAR_LONG.write(effect, 1L);
        effect.writeByte(1); // add
        // Effect id 1, amplifier 0, particles shown, duration 200, then tick 42.
        BedrockTypes.VAR_INT.write(effect, 1); // speed
        BedrockTypes.VAR_INT.write(effect, 0);
        effect.writeBoolean(true);
        BedrockTypes.VAR_INT.write(effect, 200);
        BedrockTypes.UNSIGNED_VAR_LONG.write(effect, 42L);
        assertFalse(this.user.transformClientbound(effect));
        final PlayerUpdateTiming timing = PlayerUpdateTiming.TYPE.read(this.payload(PlayerUpdateTiming.CHANNEL));
        assertEquals(100, timing.entityId());
        // The timing takes frame 9 from the prediction remembered for tick 42.
        assertEquals(List.of(42L, 9L), List.of(timing.timing().tick(), timing.timing().sourceFrame()));
    }

    @Test
    void playerMotionIsACommandAndOtherMotionAJavaPacket() {
        final ByteBuf motion = bedrock(ClientboundBedrockPackets.SET_ACTOR_MOTION);
        BedrockTypes.UNSIGNED_VAR_LONG.write(motion, 1L);
        // Upward motion of 0.5 for the client player at tick 41.
        BedrockTypes.POSITION_3F.write(motion, new Position3f(0F, 0.5F, 0F));
        BedrockTypes.UNSIGNED_VAR_LONG.write(motion, 41L);
        assertFalse(this.user.transformClientbound(motion));
        final ActorMotionCommand command = ActorMotionCommand.TYPE.read(this.payload(ActorMotionCommand.CHANNEL));
        assertEquals(100, command.entityId());
        // The player is not riding, so the command is for the player and not a vehicle.
        assertFalse(command.vehicle());
        assertEquals(new Position3f(0F, 0.5F, 0F), command.motion());
        assertEquals(41L, command.timing().serverTick());
    }

    @Test
    void correctionGoesAheadOfThePositionWithItsTeleportId() {
        final ByteBuf correct = bedrock(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION);
        // The leading byte 0, then position 1, 65.62, 2 and a small downward velocity.
        correct.writeByte(0);
        BedrockTypes.POSITION_3F.write(correct, new Position3f(1F, 65.62F, 2F));
        BedrockTypes.POSITION_3F.write(correct, new Position3f(0F, -0.08F, 0F));
        // Rotation, then two flags; the second, true, arrives as onGround.
        correct.writeFloatLE(0F).writeFloatLE(90F).writeBoolean(false).writeBoolean(true);
        BedrockTypes.UNSIGNED_VAR_LONG.write(correct, 41L);
        assertFalse(this.user.transformClientbound(correct));
        final PlayerCorrection correction = PlayerCorrection.TYPE.read(this.payload(PlayerCorrection.CHANNEL));
        // The correction payload comes first, and the PLAYER_POSITION after it carries the same
        // teleport id.
        final ByteBuf position = this.next(ClientboundPackets26_3.PLAYER_POSITION);
        assertEquals(correction.teleportId(), Types.VAR_INT.readPrimitive(position));
        assertEquals(1D, position.readDouble());
        // 65.62 eye height minus 1.62 gives feet at 64.
        assertEquals(64D, position.readDouble(), 1E-5);
        assertTrue(correction.onGround());

        // A server teleport of the player goes the same way, in the position packet it becomes.
        final ByteBuf move = bedrock(ClientboundBedrockPackets.MOVE_PLAYER);
        BedrockTypes.UNSIGNED_VAR_LONG.write(move, 1L);
        BedrockTypes.POSITION_3F.write(move, new Position3f(5F, 70.62F, -3F));
        // Pitch, yaw and head yaw, then mode 2. Mode 2 is what makes the cause and source ints
        // follow the ridden-entity id.
        move.writeFloatLE(0F).writeFloatLE(90F).writeFloatLE(90F).writeByte(2).writeBoolean(false);
        BedrockTypes.UNSIGNED_VAR_LONG.write(move, 0L);
        move.writeIntLE(0).writeIntLE(0); // cause, source
        BedrockTypes.UNSIGNED_VAR_LONG.write(move, 41L);
        // Returning true means the buffer itself was rewritten into the Java PLAYER_POSITION read
        // below, with the correction payload queued ahead of it.
        assertTrue(this.user.transformClientbound(move));
        final PlayerCorrection teleport = PlayerCorrection.TYPE.read(this.payload(PlayerCorrection.CHANNEL));
        assertEquals(ClientboundPackets26_3.PLAYER_POSITION.getId(), Types.VAR_INT.readPrimitive(move));
        assertEquals(teleport.teleportId(), Types.VAR_INT.readPrimitive(move));
        // Teleport ids go up by one for each correction or teleport.
        assertEquals(correction.teleportId() + 1, teleport.teleportId());
        assertEquals(41L, teleport.timing().serverTick());
    }

    @Test
    void freeCameraLooksAtItsTargetUnderOneSequence() {
        final ByteBuf camera = bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION);
        camera.writeBoolean(true).writeIntLE(1); // set: the free preset
        camera.writeBoolean(true).writeByte(3).writeFloatLE(2F); // eased out_quad over 2 s
        // Position 5, 70, 5.
        camera.writeBoolean(true).writeFloatLE(5F).writeFloatLE(70F).writeFloatLE(5F);
        // Rotation: pitch 30, yaw 90.
        camera.writeBoolean(true).writeFloatLE(30F).writeFloatLE(90F);
        camera.writeBoolean(false).writeBoolean(false).writeBoolean(false).writeBoolean(false).writeBoolean(false);
        camera.writeBoolean(false); // clear
        camera.writeBoolean(false); // fade
        camera.writeBoolean(true).writeBoolean(false).writeLongLE(-7L); // target
        camera.writeBoolean(false); // remove target
        assertFalse(this.user.transformClientbound(camera));
        final CameraPositionState state = CameraPositionState.TYPE.read(this.payload(CameraPositionState.CHANNEL));
        assertEquals(CameraPositionState.Mode.FREE, state.mode());
        assertTrue(state.live());
        assertEquals(CameraPoseTimeline.Ease.OUT_QUAD, state.ease());
        assertEquals(30F, state.pitch());
        final CameraTrackingState tracking = CameraTrackingState.TYPE.read(this.payload(CameraTrackingState.CHANNEL));
        // Position and tracking are sent under one sequence, so the client applies them together.
        assertEquals(state.sequence(), tracking.sequence());
        assertEquals(-7L, tracking.target());
        // Nothing else was queued to the client.
        assertNull(this.channel.readInbound());
    }

    @Test
    void aBoomPresetFollowsThePlayerAtItsEntityOffset() {
        final ByteBuf camera = bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION);
        // Preset 4 with no ease, position, rotation or facing.
        camera.writeBoolean(true).writeIntLE(4); // set: the boom preset
        camera.writeBoolean(false).writeBoolean(false).writeBoolean(false).writeBoolean(false).writeBoolean(false);
        camera.writeBoolean(true).writeFloatLE(0F).writeFloatLE(1.5F).writeFloatLE(0F); // entity offset
        camera.writeBoolean(false).writeBoolean(false);
        // With no clear, fade or target, only the position and follow payloads are sent.
        camera.writeBoolean(false).writeBoolean(false).writeBoolean(false); // no clear, fade or target
        assertFalse(this.user.transformClientbound(camera));
        final CameraPositionState state = CameraPositionState.TYPE.read(this.payload(CameraPositionState.CHANNEL));
        assertEquals(CameraPositionState.Mode.BOOM, state.mode());
        // The follow state shares the position state's sequence and carries the entity offset 0,
        // 1.5, 0 as its vector.
        assertEquals(new CameraFollowState(state.sequence(), -1L, 10F, new CameraPose.Vector(0F, 1.5F, 0F)),
            CameraFollowState.TYPE.read(this.payload(CameraFollowState.CHANNEL)));
    }

    /**
     * A standing prediction at the origin with no motion, for the given frame, so only its frame
     * matters to the tests.
     */
    private static net.draberia.viabedrock.api.model.PlayerPrediction prediction(final long frame) {
        return new net.draberia.viabedrock.api.model.PlayerPrediction(frame, Position3f.ZERO, Position3f.ZERO,
            net.draberia.viabedrock.api.model.PlayerPosture.STANDING, false, false, false, false, 0F, false, false);
    }

    /**
     * Reads the next client packet as a custom payload on this channel and returns it positioned
     * at the payload data.
     */
    private ByteBuf payload(final String channel) {
        final ByteBuf packet = this.next(ClientboundPackets26_3.CUSTOM_PAYLOAD);
        assertEquals(channel, Types.STRING.read(packet));
        return packet;
    }

    /**
     * Takes the next packet sent to the client and checks its Java packet id.
     */
    private ByteBuf next(final ClientboundPackets26_3 type) {
        final ByteBuf packet = this.channel.readInbound();
        assertEquals(type.getId(), Types.VAR_INT.readPrimitive(packet));
        return packet;
    }

    /**
     * A Bedrock packet holding only its id, for the test to fill in.
     */
    static ByteBuf bedrock(final ClientboundBedrockPackets type) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, type.getId());
        return packet;
    }

}
