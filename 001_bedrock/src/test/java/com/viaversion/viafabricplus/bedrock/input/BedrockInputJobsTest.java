package com.viaversion.viafabricplus.bedrock.input;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.MovementCorrectionTiming;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Corrections, vehicle prediction and vehicle authority as the program joins them: the
 * translator's payloads through the receivers the entry class registers, and what the packet
 * listener and entity mixins call.
 */
class BedrockInputJobsTest {
    private static final MovementCorrectionTiming TIMING = new MovementCorrectionTiming(10L, 10L, 3L, 0L, -1L);

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * A correction from the translator waits for the position packet of its teleport id, and a
     * vehicle correction for the next vehicle move; each pairs once.
     */
    @Test
    void correctionsWaitForTheirPackets() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final PlayerCorrection teleport = PlayerCorrection.teleport(1, new UUID(1, 1), new UUID(1, 2), 5, TIMING, new Position3f(1F, 65F, 2F), 1.62F, true);
            receive(session, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, teleport);
            receive(session, PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, new PlayerCorrection(2, new UUID(2, 1), new UUID(2, 2), 0, 4L, TIMING,
                    new Position3f(3F, 64F, 3F), Position3f.ZERO, new Position2f(0F, 90F), null, 0F, 0F, true));
            assertNull(BedrockPlayerCorrections.consumePlayer(6));
            assertEquals(teleport, BedrockPlayerCorrections.consumePlayer(5));
            assertNull(BedrockPlayerCorrections.consumePlayer(5));
            final ClientboundMoveVehiclePacket move = new ClientboundMoveVehiclePacket(new Vec3(3, 64, 3), 90F, 0F);
            assertTrue(BedrockPlayerCorrections.consumeVehicle(move));
            assertFalse(BedrockPlayerCorrections.consumeVehicle(move));
        } finally {
            session.close();
        }
    }

    /**
     * The translator's grant of a vehicle reaches the replay for this connection only; the
     * disconnect takes it back.
     */
    @Test
    void vehicleContextReachesTheReplay() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer player = new LocalPlayer(minecraft, null, minecraft.getConnection());
        final VehiclePredictionContext context = new VehiclePredictionContext(1L, new VehiclePredictionContext.Identity(7, new UUID(3, 1), new UUID(3, 2), 9L, 11L));
        try {
            receive(session, VehiclePredictionContext.CHANNEL, VehiclePredictionContext.TYPE, context);
            assertEquals(context, BedrockVehiclePredictions.context(player));
        } finally {
            session.close();
        }
        assertNull(BedrockVehiclePredictions.context(player));
    }

    /**
     * The client drives a boat; a llama and an untamed horse are moved by the server.
     */
    @Test
    void onlyBoatsAndReadyHorsesAreClientMoved() {
        final AbstractBoat boat = new AbstractBoat(new EntityType<>("minecraft:oak_boat", EntityDimensions.scalable(1.375F, 0.5625F)), null) {
        };
        assertFalse(BedrockVehicleAuthority.serverMoves(boat));
        assertTrue(BedrockVehicleAuthority.serverMoves(new Llama(new EntityType<>("minecraft:llama", EntityDimensions.scalable(0.9F, 1.87F)), null)));
        assertTrue(BedrockVehicleAuthority.serverMoves(new Horse(new EntityType<>("minecraft:horse", EntityDimensions.scalable(1.4F, 1.6F)), null)));
    }
}
