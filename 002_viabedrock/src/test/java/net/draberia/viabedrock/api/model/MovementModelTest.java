/*
 * Tests the movement model. Predictions the client sends as custom payloads wait in
 * PlayerPredictionStorage until taken, and remembered ticks are used to place server corrections
 * onto client frames. Mode, effect and vehicle messages must come back equal through their Types.
 * The payload helper prefixes the serverbound CUSTOM_PAYLOAD id and the channel name, so a
 * TranslatorSession user can run the bytes through transformServerbound. The remaining tests check
 * pure rules: input-permission bits, posture under a low ceiling, and how a move's collision
 * region is capped, reduced to its ungathered part, and turned into walls for unloaded chunks and
 * a block walk.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;

import org.junit.jupiter.api.Test;

/**
 * Movement and input: client predictions into the translator, correction and mode timing, player
 * modes, movement effects, vehicle contexts, input locks, posture and collision regions.
 */
class MovementModelTest {

    /**
     * Fixed UUIDs, so that messages built in separate steps compare equal.
     */
    private static final UUID PLAYER = new UUID(1L, 2L);
    private static final UUID LIFETIME = new UUID(3L, 4L);

    @Test
    void theClientsPredictionWaitsInTheTranslatorAndAMalformedOneDropsIt() {
        // The session's user runs raw packets through the translator with transformServerbound.
        final UserConnection user = new TranslatorSession().user;
        final PlayerPrediction prediction = new PlayerPrediction(7L, new Position3f(1F, 64F, 2F), new Position3f(0F, -0.08F, 0F),
            new PlayerPosture(false, false, true), false, true, false, false, 1F, false, false);

        // The call returns false, and the prediction is then held in storage, where take() hands
        // it out.
        assertFalse(user.transformServerbound(payload(PlayerPrediction.CHANNEL, PlayerPrediction.TYPE, prediction)));
        final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
        assertEquals(prediction, predictions.take());

        user.transformServerbound(payload(PlayerPrediction.CHANNEL, PlayerPrediction.TYPE, new PlayerPrediction(8L, Position3f.ZERO,
            Position3f.ZERO, PlayerPosture.STANDING, false, false, false, false, 1F, false, false)));
        // The payload has the channel name followed by a single varint 8 and nothing more, which
        // is too short for a prediction. Afterwards take() returns null, so the valid tick-8
        // prediction sent just before is gone too.
        final ByteBuf malformed = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(malformed, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(malformed, PlayerPrediction.CHANNEL);
        Types.VAR_INT.writePrimitive(malformed, 8);
        user.transformServerbound(malformed);
        assertNull(predictions.take());
    }

    @Test
    void correctionsLandInTheFrameAfterTheirTick() {
        final PlayerPredictionStorage predictions = new PlayerPredictionStorage();
        // Ticks 100 to 104 each remember a prediction whose first field is tick - 60. Tick 102
        // therefore pairs with 42, matching the frame numbers in the comments below.
        for (long tick = 100; tick <= 104; tick++) {
            predictions.remember(tick, new PlayerPrediction(tick - 60, Position3f.ZERO, Position3f.ZERO, PlayerPosture.STANDING,
                false, false, false, false, 1F, false, false));
        }
        // Tick 102 went with frame 42, so a change at it belongs to frame 43, which completed.
        assertEquals(new MovementCorrectionTiming.Placement(43, true, false), predictions.timing(102).locate(40, 45));
        // The newest tick has no following frame yet: its change goes to the live frame.
        assertEquals(new MovementCorrectionTiming.Placement(45, false, true), predictions.timing(104).locate(40, 44));
        // Before the kept frames, and before the remembered ticks, nothing is placed.
        assertNull(predictions.timing(102).locate(44, 45));
        // Tick 99 was never remembered, so there is no timing at all, not merely no placement.
        assertNull(predictions.timing(99));
        final MovementCorrectionTiming motion = new MovementCorrectionTiming(104, 104, 44, 100, -1);
        assertNull(motion.locateMotion(40, 44));
        // This is one timing with two frame windows. The window ending at 44 gives null, while the
        // window ending at 46 places the motion at frame 45 as completed.
        assertEquals(new MovementCorrectionTiming.Placement(45, true, false), motion.locateMotion(40, 46));
    }

    @Test
    void aPlayerModeCarriesItsAbilitiesAcrossTheChannelAsACopy() {
        final PlayerAbilities abilities = new PlayerAbilities();
        // Creative is applied over Survival, which turns MayFly on.
        abilities.applyGameType(GameType.Creative, GameType.Survival);
        // portalDuration(1, 80) yields 1; the later capture given 1 directly confirms this by
        // equality.
        final PlayerModeMessage.State state = PlayerModeMessage.State.capture(1, 0, PlayerModeMessage.State.portalDuration(1, 80), abilities);
        final PlayerModeMessage message = new PlayerModeMessage(5, PLAYER, LIFETIME, 3L, state, true, new PlayerModeTiming(10, 11, 12, 1, 9, 13));

        final PlayerModeMessage read = roundTrip(PlayerModeMessage.TYPE, message);
        assertEquals(message, read);
        assertEquals(1, read.state().portalDuration());
        assertTrue(read.state().abilities().getBooleanValue(AbilitiesIndex.MayFly));
        // Changing the abilities handed out leaves the state as it was.
        read.state().abilities().getOrCreateLayer(SerializedAbilitiesData_SerializedAbilitiesLayer.Base).setAbility(AbilitiesIndex.MayFly, false);
        // MayFly is still true after the edit, so abilities() hands out a copy rather than the
        // state's own object.
        assertTrue(read.state().abilities().getBooleanValue(AbilitiesIndex.MayFly));
        assertEquals(state, PlayerModeMessage.State.capture(1, 0, 1, abilities));
    }

    @Test
    void aGlideBoostFromTheServerRunsOutAfterItsDuration() {
        final MovementEffectTimeline timeline = new MovementEffectTimeline();
        // Ten frames are begun and completed before the effect is accepted, so the timeline is
        // already running when the boost arrives.
        for (int frame = 0; frame < 10; frame++) {
            timeline.beginFrame();
            timeline.completeFrame();
        }
        // Granted at tick 100, which the client sent with frame 8, for 5 ticks.
        final MovementEffect boost = roundTrip(MovementEffect.TYPE,
            new MovementEffect(5, MovementEffectType.GLIDE_BOOST.getValue(), 5, 100, 8, 101, 9, 90));
        timeline.accept(boost);
        final List<Boolean> active = new ArrayList<>();
        for (int frame = 0; frame < 5; frame++) {
            active.add(timeline.hasGlideBoost(5));
            timeline.beginFrame();
            timeline.completeFrame();
        }
        // The boost reports active for four of the sampled frames and is off at the fifth.
        assertEquals(List.of(true, true, true, true, false), active);
        // A duration of -1 keeps remainingAt at -1, even at tick 1000.
        assertEquals(-1, new MovementEffect(5, 0, -1, 0, 0, 0, -1, 0).remainingAt(1000));
    }

    @Test
    void aVehiclePredictionRepeatsTheContextItWasMadeIn() {
        final VehiclePredictionContext context = new VehiclePredictionContext(4L,
            new VehiclePredictionContext.Identity(12, PLAYER, LIFETIME, 40L, -7L));
        assertEquals(context, roundTrip(VehiclePredictionContext.TYPE, context));
        // The identity is optional: a null identity comes back as null.
        assertEquals(new VehiclePredictionContext(5L, null), roundTrip(VehiclePredictionContext.TYPE, new VehiclePredictionContext(5L, null)));
        final VehiclePrediction prediction = new VehiclePrediction(9L, context, new Position3f(1F, 2F, 3F), Position3f.ZERO, true);
        assertEquals(prediction, roundTrip(VehiclePrediction.TYPE, prediction));
    }

    @Test
    void inputLocksRemoveTheirKeysAndRidingSneakFollowsTheDismountLock() {
        // The name gives these three input bits as forward, jump and sneak.
        final int forwardJumpSneak = 0x01 | 0x10 | 0x20;
        final PlayerInputPermissions jumpAndSneak = roundTrip(PlayerInputPermissions.TYPE, new PlayerInputPermissions(1 << 6 | 1 << 5));
        // Permission bits 5 and 6 strip 0x10 and 0x20. With the second argument true, 0x20 is
        // kept.
        assertEquals(0x01, jumpAndSneak.filterInput(forwardJumpSneak, false));
        assertEquals(0x01 | 0x20, jumpAndSneak.filterInput(forwardJumpSneak, true));
        // Bit 8 alone strips 0x20 when the second argument is true, which ties riding sneak to
        // that bit.
        assertEquals(0x01 | 0x10, new PlayerInputPermissions(1 << 8).filterInput(forwardJumpSneak, true));
        // Bit 2 strips all three bits, and NONE strips nothing.
        assertEquals(0, new PlayerInputPermissions(1 << 2).filterInput(forwardJumpSneak, false));
        assertEquals(forwardJumpSneak, PlayerInputPermissions.NONE.filterInput(forwardJumpSneak, false));
    }

    @Test
    void aLowCeilingMakesThePlayerSneakUnlessSneakingIsExcluded() {
        final PlayerPosture.Space lowCeiling = new PlayerPosture.Space(false, true, true);
        // From standing, the low-ceiling space forces the posture into sneaking.
        final PlayerPosture forced = PlayerPosture.STANDING.next(lowCeiling, new PlayerPosture.Input(false, false, false, false, 0F, true));
        assertTrue(forced.sneaking());
        // The forced sneak slows movement input only while the second flag is false.
        assertTrue(forced.slowsMovementInput(false, false, false));
        assertFalse(forced.slowsMovementInput(false, true, false));
        // The same ceiling does not force sneaking with these inputs, nor from a posture whose
        // first flag is set.
        assertFalse(PlayerPosture.STANDING.next(lowCeiling, new PlayerPosture.Input(true, false, true, false, 0F, true)).sneaking());
        assertFalse(new PlayerPosture(true, false, false).next(lowCeiling, new PlayerPosture.Input(true, false, false, true, 1F, true)).sneaking());
        final SneakingInputState sneaking = new SneakingInputState();
        // Advancing the sneaking input state by 2 from the forced posture yields 0.6.
        assertEquals(0.6F, sneaking.advance(forced, 2), 1.0E-6F);
    }

    @Test
    void aMoveGathersOnlyTheUngatheredPartOfItsRegion() {
        final CollisionContact.Box body = new CollisionContact.Box(0F, 64F, 0F, 0.6F, 65.8F, 0.6F);
        final Position3f motion = new Position3f(0.5F, -0.1F, 0F);
        // A motion already inside the cap comes back as the same object. Larger axes are clamped
        // one by one, so 40 and -20 become 16 and -16.
        assertSame(motion, MovementCollisionQuery.cap(motion));
        assertEquals(new Position3f(16F, -16F, 0F), MovementCollisionQuery.cap(new Position3f(40F, -20F, 0F)));
        final CollisionContact.Box area = MovementCollisionQuery.bounds(body, motion, 0.6F);
        // missing returns the whole area when nothing was gathered yet, and nothing once all of it
        // was. When the gathered box stops at x 0.6, it returns only the slice from 0.6 to the
        // area's maximum x.
        assertEquals(List.of(area), MovementCollisionQuery.missing(area, null));
        assertEquals(List.of(), MovementCollisionQuery.missing(area, area));
        final CollisionContact.Box loaded = new CollisionContact.Box(area.minX(), area.minY(), area.minZ(), 0.6F, area.maxY(), area.maxZ());
        assertEquals(List.of(new CollisionContact.Box(0.6F, area.minY(), area.minZ(), area.maxX(), area.maxY(), area.maxZ())),
            MovementCollisionQuery.missing(area, loaded));

        final List<CollisionContact.Box> walls = new ArrayList<>();
        // The box crosses x 16, and the lambda treats only chunk x 0 as loaded. The part in chunk
        // 1 therefore becomes a single wall spanning x 16 to 32 and z 0 to 16, at the box's height
        // of 64 to 65.
        MovementCollisionWorld.unloaded(new CollisionContact.Box(15F, 64F, 0F, 17F, 65F, 1F), (x, z) -> x == 0, walls::add);
        assertEquals(List.of(new CollisionContact.Box(16F, 64F, 0F, 32F, 65F, 16F)), walls);
        // The area lies far above minimum y -64, so belowWorld returns null.
        assertNull(MovementCollisionWorld.belowWorld(area, -64));
        final List<String> visited = new ArrayList<>();
        // The worked count: x runs -1 to 1, less the unloaded -1, giving 2. y runs -65 to -62,
        // clipped at the world's -64, giving 3. z runs -1 to 1, giving 3.
        MovementCollisionWorld.blocks(new CollisionContact.Box(0.2F, -63.9F, 0.2F, 0.8F, -63F, 0.8F), -64, 320, (x, z) -> x >= 0,
            (x, y, z) -> visited.add(x + "," + y + "," + z));
        // One block around the region on every side, x below 0 unloaded, y not below the world.
        assertEquals(2 * 3 * 3, visited.size());
        assertTrue(visited.contains("0,-64,0") && visited.contains("1,-62,1") && !visited.contains("-1,-64,0"));
    }

    /**
     * Writes and then reads from one buffer, starting at its first byte. Leftover bytes are not
     * checked.
     */
    private static <T> T roundTrip(final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        return type.read(buffer);
    }

    /**
     * This is the serverbound layout transformServerbound is fed: a varint packet id, the channel
     * string, then the message bytes.
     */
    private static <T> ByteBuf payload(final String channel, final Type<T> type, final T value) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, channel);
        type.write(packet, value);
        return packet;
    }

}
