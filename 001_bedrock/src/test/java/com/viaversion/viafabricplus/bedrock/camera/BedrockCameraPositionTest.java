package com.viaversion.viafabricplus.bedrock.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.CameraAudioListener;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A camera frame as the camera, perspective, sound and mouse hooks drive it.
 */
class BedrockCameraPositionTest {
    private static final CameraPose NORMAL = CameraPose.fromDegrees(new CameraPose.Vector(0F, 64F, 0F), 0F, 0F, 70F, 0);

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * While the frame's target is prepared a free camera still reads as the player's own
     * perspective; once placed it shows the player from behind, and a request that keeps the audio
     * at the player is heard from the player's eyes.
     */
    @Test
    void freeCameraKeepsTheAudioAtThePlayer() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final LocalPlayer player = minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
            player.setPos(3.0, 70.0, 4.0);
            player.setXRot(10F);
            player.setYRot(20F);
            BedrockCameraPosition.accept(new CameraPositionState(0L, CameraPositionState.Mode.FREE, false, 0F,
                    CameraPoseTimeline.Ease.LINEAR, true, new CameraPose.Vector(10F, 80F, -5F), 30F, 90F));
            BedrockCameraPosition.beginFrame(0.5F);
            assertEquals(CameraType.FIRST_PERSON, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));
            assertNull(BedrockCameraPosition.playerListener());
            BedrockCameraPosition.frame(NORMAL);
            assertEquals(CameraType.THIRD_PERSON_BACK, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));
            final Vec3 eye = player.getEyePosition(0.5F);
            assertEquals(CameraAudioListener.player(new CameraPose.Vector((float) eye.x, (float) eye.y, (float) eye.z), 10F, 20F),
                    BedrockCameraPosition.playerListener());
        } finally {
            minecraft.player = null;
            session.close();
        }
    }

    /**
     * The mouse turn aims a boom around the local player; a turn while no boom is requested is
     * dropped, so the boom then looks along the player's yaw.
     */
    @Test
    void mouseTurnAimsTheBoom() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final LocalPlayer player = minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
            player.setYRot(45F);
            TranslatorJoins.actor(session, player.getUUID(), new UUID(1, 2), true, 1L, "minecraft:player");
            BedrockCameraPosition.turn(30F, 90F);
            BedrockCameraPosition.accept(new CameraPositionState(0L, CameraPositionState.Mode.BOOM, false, 0F,
                    CameraPoseTimeline.Ease.LINEAR, false, new CameraPose.Vector(0F, 0F, 0F), 0F, 0F));
            BedrockCameraPosition.accept(new CameraFollowState(0L, -1L, 4F, new CameraPose.Vector(0F, 0F, 0F)));
            BedrockCameraPosition.beginFrame(1F);
            assertEquals(new CameraPose.Orientation(0F, (float) Math.toRadians(45F)), BedrockCameraPosition.frame(NORMAL).orientation());
            BedrockCameraPosition.turn(30F, 90F);
            assertEquals(new CameraPose.Orientation((float) Math.toRadians(30F), (float) Math.toRadians(90F)),
                    BedrockCameraPosition.frame(NORMAL).orientation());
        } finally {
            minecraft.player = null;
            session.close();
        }
    }
}
