package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.block.ParticleBlockCollisions;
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
