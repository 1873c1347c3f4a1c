package com.viaversion.viafabricplus.bedrock.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * What the entity and player mixins of the movement area hand to the game.
 */
class BedrockMovementHooksTest {

    /**
     * The block-inside walk keeps a block the body overlaps and skips one it only touches at an
     * edge.
     */
    @Test
    void theInsideWalkKeepsOnlyOverlappedBlocks() {
        final AABB body = new AABB(0.2, 64.0, 0.2, 0.8, 65.8, 1.0);
        assertTrue(BedrockBlockSlowdown.touches(body, new BlockPos(0, 64, 0)));
        assertFalse(BedrockBlockSlowdown.touches(body, new BlockPos(0, 64, 1)));
        assertFalse(BedrockBlockSlowdown.touches(body, new BlockPos(0, 63, 0)));
    }

    /**
     * A replayed frame reads the local player's recorded game mode; another player keeps its
     * live one.
     */
    @Test
    void aReplayedFrameSeesTheLocalPlayersRecordedGameMode() {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), null, new GameProfile(UUID.randomUUID(), "Player"), new RegistryAccess());
        final LocalPlayer local = minecraft.player = new LocalPlayer(minecraft, null, listener);
        try (PhysicalReplayContext.Scope ignored = PhysicalReplayContext.enter(new Level(), listener.getConnection(), Set.of())) {
            PhysicalReplayContext.restoreGameMode(GameType.CREATIVE);
            assertEquals(GameType.CREATIVE, PhysicalReplayContext.gameMode(local, GameType.SURVIVAL));
            assertEquals(GameType.SURVIVAL, PhysicalReplayContext.gameMode(new Player(), GameType.SURVIVAL));
        } finally {
            minecraft.player = null;
        }
        assertEquals(GameType.SURVIVAL, PhysicalReplayContext.gameMode(local, GameType.SURVIVAL));
    }
}
