package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class BedrockLookTest {

    /**
     * The translator gets the rotation interpolated to the rendered frame; without a player it
     * falls back to the last sent rotation.
     */
    @Test
    void renderedRotationIsInterpolatedToTheFrame() {
        final Minecraft client = Minecraft.getInstance();
        final ClientPacketListener connection = new ClientPacketListener(client, null, null, null, new RegistryAccess());
        final LocalPlayer player = new LocalPlayer(client, new ClientLevel(connection, Level.OVERWORLD, -64, 384, false), connection);
        final BedrockRenderedRotation provider = new BedrockRenderedRotation();
        final Position3f sent = new Position3f(1, 2, 3);
        try {
            player.setXRot(10);
            player.setYRot(100);
            client.player = player;
            BedrockRenderedRotation.tick(client);
            player.setXRot(20);
            player.setYRot(120);
            BedrockRenderedRotation.frame(0.5f);
            assertEquals(new Position2f(15, 110), provider.renderedRotation(null, sent));

            client.player = null;
            BedrockRenderedRotation.frame(0.5f);
            assertEquals(new Position2f(1, 2), provider.renderedRotation(null, sent));
        } finally {
            client.player = null;
        }
    }

    /**
     * Bedrock's sensitivity table is hit exactly at its samples, and the Java setting that
     * turns as far per mouse count solves 1.2 * (0.6 * j + 0.2)^3.
     */
    @Test
    void mouseSensitivityFollowsTheBedrockTable() {
        assertEquals(0.25985122, BedrockMouseSensitivity.degreesPerCount(0.5), 1.0e-9);
        assertEquals(0.66232414, BedrockMouseSensitivity.degreesPerCount(2.0), 1.0e-9);
        final double java = BedrockMouseSensitivity.javaSensitivity(0.5);
        assertEquals(0.25985122, 1.2 * Math.pow(0.6 * java + 0.2, 3), 1.0e-6);
    }

    /**
     * A locked seat keeps the rider within its range around the seat direction (vehicle yaw plus
     * offset) and carries the vehicle's turn; an unlocked seat has no lock.
     */
    @Test
    void seatLockClampsTheRiderAroundTheSeatDirection() {
        final BedrockRiderRotation.SeatLock lock = BedrockRiderRotation.seatLock(Map.of(
                ActorDataIds.SEAT_LOCK_PASSENGER_ROTATION, (byte) 1,
                ActorDataIds.SEAT_LOCK_PASSENGER_ROTATION_DEGREES, 45.0f,
                ActorDataIds.SEAT_ROTATION_OFFSET_DEGREES, 90.0f));
        assertEquals(new BedrockRiderRotation.SeatLock(45, 90), lock);
        assertEquals(135.0f, BedrockRiderRotation.lockedYaw(180, 0 + lock.offset(), lock.limit(), 0));
        assertEquals(370.0f, BedrockRiderRotation.lockedYaw(370, 0, 45, 0));
        assertEquals(20.0f, BedrockRiderRotation.lockedYaw(0, 0, 45, 20));
        assertNull(BedrockRiderRotation.seatLock(Map.of(ActorDataIds.SEAT_LOCK_PASSENGER_ROTATION, (byte) 0)));
    }
}
