package com.viaversion.viafabricplus.bedrock.input;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.movement.BedrockTeleportTravel;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.ChunkColumnState;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.PlayerModeTiming;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server control of the local player as the program joins it: the translator's payload reaches
 * the receiver the entry class registers and changes what the client does next.
 */
class BedrockInputJoinsTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * A free camera the server places takes the next frame to its position and shows the player
     * from behind; the disconnect gives the camera back to the player.
     */
    @Test
    void serverCameraTakesTheNextFrame() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final CameraPose normal = CameraPose.fromDegrees(new CameraPose.Vector(0F, 64F, 0F), 0F, 0F, 70F, 0);
        try {
            receive(session, CameraPositionState.CHANNEL, CameraPositionState.TYPE, new CameraPositionState(0L, CameraPositionState.Mode.FREE,
                    false, 0F, CameraPoseTimeline.Ease.LINEAR, false, new CameraPose.Vector(10F, 80F, -5F), 30F, 90F));
            final CameraPose pose = BedrockCameraPosition.frame(normal);
            assertEquals(new CameraPose.Vector(10F, 80F, -5F), pose.position());
            assertEquals(CameraType.THIRD_PERSON_BACK, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));
        } finally {
            session.close();
        }
        assertNull(BedrockCameraPosition.frame(normal));
        assertEquals(CameraType.FIRST_PERSON, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));
    }

    /**
     * The server's creative mode for the local player gives it the abilities to fly and build
     * instantly, its portal wait and no-clip, and lets it mine; adventure mines only with an item
     * that may break the block. A mode for an earlier life of the player changes nothing, and the
     * disconnect gives the game's rules back.
     */
    @Test
    void playerModeGivesTheLocalPlayerItsAbilities() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final LocalPlayer player = minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
            final PlayerAbilities abilities = new PlayerAbilities();
            abilities.applyGameType(GameType.Creative, GameType.Creative);
            final PlayerModeMessage.State creative = PlayerModeMessage.State.capture(1, 1, 1, abilities);
            final PlayerModeTiming timing = new PlayerModeTiming(0L, 0L, 0L, 0L, 0L, 0L);
            final UUID life = new UUID(1, 2);
            TranslatorJoins.actor(session, player.getUUID(), life, true, 1L, "minecraft:player");
            receive(session, PlayerModeMessage.CHANNEL, PlayerModeMessage.TYPE,
                    new PlayerModeMessage(player.getId(), player.getUUID(), new UUID(3, 4), 1L, creative, false, timing));
            assertFalse(player.getAbilities().mayfly);
            receive(session, PlayerModeMessage.CHANNEL, PlayerModeMessage.TYPE,
                    new PlayerModeMessage(player.getId(), player.getUUID(), life, 2L, creative, false, timing));
            assertTrue(player.getAbilities().mayfly);
            assertTrue(player.getAbilities().instabuild);
            assertEquals(1, BedrockPlayerModes.portalDuration(player, 80));
            assertFalse(BedrockPlayerModes.noClip(player, true));
            assertFalse(BedrockPlayerModes.miningRestricted(player, false));
            abilities.applyGameType(GameType.Adventure, GameType.Adventure);
            receive(session, PlayerModeMessage.CHANNEL, PlayerModeMessage.TYPE,
                    new PlayerModeMessage(player.getId(), player.getUUID(), life, 3L, PlayerModeMessage.State.capture(2, 2, 1, abilities), true, timing));
            assertTrue(BedrockPlayerModes.miningRestricted(player, false));
            assertFalse(BedrockPlayerModes.miningRestricted(player, true));
        } finally {
            session.close();
        }
        assertEquals(80, BedrockPlayerModes.portalDuration(minecraft.player, 80));
        assertTrue(BedrockPlayerModes.noClip(minecraft.player, true));
        minecraft.player = null;
    }

    /**
     * The translator's client player is the game's local player: once the example's session has
     * spawned it, the server's may-fly and no-clip for it reach the player.
     */
    @Test
    void serverAbilitiesReachTheLocalPlayer() throws IOException {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            final LocalPlayer player = minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
            ExampleClient.read(Path.of("..", ExampleClient.PACKETS)).forEach(session::receive);
            // The entity id the game's join packet gives the player.
            player.setId(session.user().get(EntityTracker.class).getClientPlayer().javaId());
            // UPDATE_ABILITIES: the player's (unique id 1) base layer with may-fly (bit 10) and no-clip (bit 17).
            session.receive(HexFormat.of().parseHex("bb010100000000000000010101" + "0100ffff0300ff050200cdcc4c3d0000803fcdcccc3d"));
            assertTrue(player.getAbilities().mayfly);
            assertTrue(BedrockPlayerModes.noClip(player, false));
        } finally {
            minecraft.player = null;
            session.close();
        }
    }

    /**
     * Travel waits in a column the game has no chunk for until the translator reports it loaded,
     * and again once it reports it unloaded; the disconnect forgets the columns.
     */
    @Test
    void translatorColumnsEndTheChunkWait() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel previous = minecraft.level;
        minecraft.level = new ClientLevel(minecraft.getConnection(), Level.OVERWORLD, -64, 384, false);
        final LocalPlayer player = new LocalPlayer(minecraft, minecraft.level, minecraft.getConnection());
        player.setPos(50, 64, -20);
        try {
            assertTrue(BedrockTeleportTravel.waitsForChunk(player));
            receive(session, ChunkColumnState.CHANNEL, ChunkColumnState.TYPE, new ChunkColumnState(3, -2, true));
            assertFalse(BedrockTeleportTravel.waitsForChunk(player));
            receive(session, ChunkColumnState.CHANNEL, ChunkColumnState.TYPE, new ChunkColumnState(3, -2, false));
            assertTrue(BedrockTeleportTravel.waitsForChunk(player));
            receive(session, ChunkColumnState.CHANNEL, ChunkColumnState.TYPE, new ChunkColumnState(3, -2, true));
        } finally {
            minecraft.level = previous;
            session.close();
        }
        assertTrue(BedrockTeleportTravel.waitsForChunk(player));
    }
}
