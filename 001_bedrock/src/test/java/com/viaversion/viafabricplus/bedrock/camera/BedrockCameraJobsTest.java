package com.viaversion.viafabricplus.bedrock.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockPlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The death camera and the third-person boom as the camera mixins drive them.
 */
class BedrockCameraJobsTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * From the player's death the camera ticks widen the field of view from 60 to 84 over 120
     * ticks in place of Java's death zoom and the dead player's posture is advanced; the player's
     * revival ends it.
     */
    @Test
    void deathCameraWidensTheFieldOfView() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final float[] health = {0F};
            final List<PlayerPosture> reported = new ArrayList<>();
            // The player mixin gives the game's player its posture; the stand-in applies none.
            final class DeadPlayer extends LocalPlayer implements IBedrockPlayerPosture {
                DeadPlayer(final Minecraft game, final ClientLevel level) {
                    super(game, level, game.getConnection());
                }

                @Override
                public float getHealth() {
                    return health[0];
                }

                @Override
                public PlayerPosture viaFabricPlusBedrock$posture() {
                    return PlayerPosture.STANDING;
                }

                @Override
                public void viaFabricPlusBedrock$reportDeadPosture(final PlayerPosture posture) {
                    reported.add(posture);
                }
            }
            minecraft.player = new DeadPlayer(minecraft, new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false));
            BedrockCameraPosition.tickDeath();
            assertTrue(BedrockCameraPosition.defaultDeathActive());
            assertEquals(List.of(PlayerPosture.STANDING), reported);
            assertEquals(60F, BedrockCameraPosition.deathFieldOfView(0F, 70F, 1F), 1.0e-3F);
            for (int tick = 0; tick < 120; tick++) BedrockCameraPosition.tickDeath();
            assertEquals(84F, BedrockCameraPosition.deathFieldOfView(0F, 70F, 1F), 1.0e-2F);
            health[0] = 20F;
            BedrockCameraPosition.tickDeath();
            assertFalse(BedrockCameraPosition.defaultDeathActive());
        } finally {
            minecraft.player = null;
            session.close();
        }
    }

    /**
     * A block behind the player pulls the third-person camera in front of it; with nothing behind
     * the camera stays at the requested distance.
     */
    @Test
    void blockBehindThePlayerShortensTheBoom() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
        try {
            final LocalPlayer player = new LocalPlayer(minecraft, level, minecraft.getConnection());
            player.setPos(0.5, 64, 0.5);
            final Camera camera = new Camera();
            camera.setEntity(player);
            camera.alignWithEntity(1F);
            assertEquals(4F, new BedrockThirdPersonCamera().distance(camera, 4F, 0F), 1.0e-3F);
            level.setBlock(new BlockPos(0, 65, -2), Blocks.SOUL_SAND.defaultBlockState(), 3);
            final float distance = new BedrockThirdPersonCamera().distance(camera, 4F, 0F);
            assertTrue(distance < 1.5F, "distance " + distance);
        } finally {
            minecraft.level = null;
            session.close();
        }
    }
}
