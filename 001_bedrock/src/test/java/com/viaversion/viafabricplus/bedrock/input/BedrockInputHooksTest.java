package com.viaversion.viafabricplus.bedrock.input;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.block.ParticleBlockCollisions;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.PlayerModeTiming;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the input mixins hand to the game: the glide boost of a rocket, the portal wait, the boat's
 * hitbox and the particles' block colliders.
 */
class BedrockInputHooksTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * A rocket used while gliding boosts that player's glide at once, and no one else's.
     */
    @Test
    void rocketWhileGlidingBoostsTheGlide() {
        assertFalse(BedrockMovementEffects.hasGlideBoost(4242));
        BedrockMovementEffects.predictGlideBoost(4242);
        assertTrue(BedrockMovementEffects.hasGlideBoost(4242));
        assertFalse(BedrockMovementEffects.hasGlideBoost(4243));
    }

    /**
     * The server's mode sets the local player's portal wait, no-clip and mining (creative may
     * mine, adventure only with an item that may break the block); the disconnect gives the
     * game's back.
     */
    @Test
    void playerModeSetsThePortalWaitNoClipAndMining() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer player = minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
        try {
            final PlayerAbilities abilities = new PlayerAbilities();
            abilities.applyGameType(GameType.Creative, GameType.Creative);
            final UUID life = new UUID(5, 6);
            receive(session, NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE, new NativeActorMessage.Snapshot(player.getUUID(), life,
                    true, 1L, "minecraft:player", "", 1.0F, Set.of(), 0, 0, null, Map.of(), 1L, 0L, Map.of(), new NativeActorMessage.Colors(0, 0), Map.of()));
            receive(session, PlayerModeMessage.CHANNEL, PlayerModeMessage.TYPE, new PlayerModeMessage(player.getId(), player.getUUID(), life, 1L,
                    PlayerModeMessage.State.capture(1, 1, 1, abilities), false, new PlayerModeTiming(0L, 0L, 0L, 0L, 0L, 0L)));
            assertEquals(1, BedrockPlayerModes.portalDuration(player, 80));
            assertFalse(BedrockPlayerModes.noClip(player, true));
            assertFalse(BedrockPlayerModes.miningRestricted(player, false));
            abilities.applyGameType(GameType.Adventure, GameType.Adventure);
            receive(session, PlayerModeMessage.CHANNEL, PlayerModeMessage.TYPE, new PlayerModeMessage(player.getId(), player.getUUID(), life, 2L,
                    PlayerModeMessage.State.capture(2, 2, 1, abilities), true, new PlayerModeTiming(0L, 0L, 0L, 0L, 0L, 0L)));
            assertTrue(BedrockPlayerModes.miningRestricted(player, false));
            assertFalse(BedrockPlayerModes.miningRestricted(player, true));
        } finally {
            session.close();
        }
        assertEquals(80, BedrockPlayerModes.portalDuration(player, 80));
        assertTrue(BedrockPlayerModes.noClip(player, true));
        minecraft.player = null;
    }

    /**
     * A boat takes Bedrock's hitbox and keeps the game's eye height.
     */
    @Test
    void boatTakesTheBedrockHitbox() {
        final EntityDimensions shape = BedrockBoatInput.nativeShape(EntityDimensions.scalable(1.375F, 0.5625F).withEyeHeight(0.5F));
        assertEquals(1.4F, shape.width());
        assertEquals(0.455F, shape.height());
        assertEquals(0.5F, shape.eyeHeight());
    }

    /**
     * During the particle tick a particle on a block meets it; another level or a closed scope
     * leaves the game's own walk to answer.
     */
    @Test
    void particleMeetsTheBlockItRestsOn() {
        final Level level = new Level();
        level.setBlock(new BlockPos(0, 64, 0), Blocks.SOUL_SAND.defaultBlockState(), 3);
        final AABB particle = new AABB(0.4, 64.9, 0.4, 0.6, 65.1, 0.6);
        ParticleBlockCollisions.begin(level);
        try {
            assertEquals(1, ParticleBlockCollisions.collect(level, CollisionContext.empty(), particle).size());
            assertNull(ParticleBlockCollisions.collect(new Level(), CollisionContext.empty(), particle));
        } finally {
            ParticleBlockCollisions.end();
        }
        assertNull(ParticleBlockCollisions.collect(level, CollisionContext.empty(), particle));
    }
}
