package net.draberia.viabedrock.api.model.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

import org.junit.jupiter.api.Test;

/**
 * Client-side actor sounds and the seat and dismount positions of vehicles.
 */
class ActorSoundsAndSeatsTest {

    @Test
    void ambientSoundAndHeartbeatFollowTheirIntervals() {
        final ClientActorSounds sounds = new ClientActorSounds();
        final Map<ActorDataIds, EntityData> data = Map.of(
            ActorDataIds.AMBIENT_SOUND_INTERVAL, new EntityData(0, EntityDataTypesBedrock.FLOAT, 1F),
            ActorDataIds.AMBIENT_SOUND_EVENT_NAME, new EntityData(1, EntityDataTypesBedrock.STRING, "ambient"),
            ActorDataIds.HEARTBEAT_SOUND_EVENT, new EntityData(2, EntityDataTypesBedrock.INT, 376),
            ActorDataIds.HEARTBEAT_INTERVAL_TICKS, new EntityData(3, EntityDataTypesBedrock.INT, 20)
        );
        final List<Long> ambient = new ArrayList<>();
        final List<Long> heartbeat = new ArrayList<>();
        for (long tick = 0; tick <= 45; tick++) {
            final ClientActorSounds.Sounds played = sounds.tick(data, tick, tick == 0, false, bound -> 0);
            if (played.ambient() != null) ambient.add(tick);
            if (played.heartbeat() != null) heartbeat.add(tick);
        }
        // A one-second interval counts down 20 ticks, not counting the first one.
        assertEquals(List.of(20L, 40L), ambient);
        // The next beat comes only once the interval has fully passed.
        assertEquals(List.of(0L, 21L, 42L), heartbeat);
    }

    @Test
    void stepsSoundOnceTheWalkedDistancePassesTheNextWholeStep() {
        final ActorStepSounds steps = new ActorStepSounds();
        assertNull(steps.tick(new Position3f(0F, 64F, 0F), false, false, false, true, false, ActorStepSounds.DEFAULT_DISTANCE_OFFSET));
        // 1 block walked counts 0.6, which passes the first threshold of 0.
        assertEquals(new ActorStepSounds.Movement(ActorStepSounds.Mode.STEP, -1),
            steps.tick(new Position3f(1F, 64F, 0F), false, false, false, true, false, ActorStepSounds.DEFAULT_DISTANCE_OFFSET));
        // The next threshold is floor(0.6 + 1) = 1, so 1.2 in all sounds again and 0.6 more does not.
        assertEquals(ActorStepSounds.Mode.STEP, steps.tick(new Position3f(2F, 64F, 0F), false, false, false, true, false, ActorStepSounds.DEFAULT_DISTANCE_OFFSET).mode());
        assertNull(steps.tick(new Position3f(3F, 64F, 0F), false, false, false, true, false, ActorStepSounds.DEFAULT_DISTANCE_OFFSET));
    }

    @Test
    void aRiddenHorseGallopsAfterItsHeavySteps() {
        final ActorStepSounds steps = new ActorStepSounds();
        final List<List<String>> sounds = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            sounds.add(steps.gallop(true, 0, bound -> 0));
        }
        assertEquals(List.of(List.of("heavy.step"), List.of("heavy.step"), List.of("heavy.step"), List.of("heavy.step"), List.of("heavy.step"),
            List.of(), List.of("gallop", "breathe")), sounds);
        assertEquals(List.of("step"), steps.gallop(true, 1, bound -> 0));
    }

    @Test
    void seatsTurnWithTheVehicleAndRidersStepOffWhereTheyFit() {
        // The second camel seat sits half a block behind the centre; at yaw 90 it turns onto the X axis.
        final Position3f seat = VehicleDismount.seat("minecraft:camel", new Position3f(10F, 64F, 10F), 90F, 1, 2);
        assertEquals(10.5F, seat.x(), 1.0E-5F);
        assertEquals(64F, seat.y());
        assertEquals(10F, seat.z(), 1.0E-5F);
        assertEquals(64F + 1.905F + 1.22F, VehicleDismount.riderEye("minecraft:camel", new Position3f(10F, 64F, 10F), 90F, 1, 2).y(), 1.0E-5F);

        // Moving +Z, the rider tries the west side first, but a wall stands there; the east side is free.
        final ActorStepSounds.ShapeLookup shapes = (x, y, z) -> y == 0 || x == -1 && y == 1 ? new float[] {0F, 0F, 0F, 1F, 1F, 1F} : null;
        assertEquals(new Position3f(1.5F, 1F, 0.5F), VehicleDismount.exit(new Position3f(0.5F, 1F, 0.5F), new Position3f(0F, 0F, 1F), 0.6F, 1.8F, shapes));
        assertEquals(new Position3f(0F, 64.301F, 0F), VehicleDismount.fallback("minecraft:boat", new Position3f(0F, 64F, 0F)));
    }

}
