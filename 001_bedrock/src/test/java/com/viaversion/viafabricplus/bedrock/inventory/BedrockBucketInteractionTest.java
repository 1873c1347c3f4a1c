/*
 * Checks that the empty-bucket ray through BedrockBucketInteraction.sourceHit returns the first
 * water source on its line, and returns null once flowing water or a solid block stands nearer.
 * Each assertion sees every block placed before it in the same level.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BedrockBucketInteractionTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * Builds a block with no collision box whose every state reports the given fluid, so a test
     * can place source or flowing water without the game's water block.
     */
    private static Block water(final FluidState fluid) {
        return new Block(BlockBehaviour.Properties.of().noCollision()) {
            @Override
            protected FluidState getFluidState(final BlockState state) {
                return fluid;
            }
        };
    }

    /**
     * The empty bucket's ray, as the game-mode mixin casts it, collects the first water source in
     * view; flowing water or a block in front of the source gives nothing to collect.
     */
    @Test
    void bucketCollectsOnlyTheFirstSourceInView() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final ClientLevel level = new ClientLevel(Minecraft.getInstance().getConnection(), Level.OVERWORLD, -64, 384, false);
        // The ray runs from the eye along negative z to z = -4, crossing z = -1, -2 and -3, so the
        // source at z = -3 lies on it.
        final Vec3 eye = new Vec3(0.5, 64.5, 0.5), end = new Vec3(0.5, 64.5, -4);
        final BlockPos source = new BlockPos(0, 64, -3);
        try {
            level.setBlock(source, water(Fluids.WATER.defaultFluidState()).defaultBlockState(), 3);
            assertEquals(source, BedrockBucketInteraction.sourceHit(level, eye, end, CollisionContext.empty()).getBlockPos());
            // Flowing water at z = -1 is met before the source, and the test expects null rather
            // than the source behind it.
            level.setBlock(new BlockPos(0, 64, -1), water(Fluids.FLOWING_WATER.defaultFluidState()).defaultBlockState(), 3);
            assertNull(BedrockBucketInteraction.sourceHit(level, eye, end, CollisionContext.empty()));
            // Soul sand in that same spot blocks the source just as the flowing water did.
            level.setBlock(new BlockPos(0, 64, -1), Blocks.SOUL_SAND.defaultBlockState(), 3);
            assertNull(BedrockBucketInteraction.sourceHit(level, eye, end, CollisionContext.empty()));
        } finally {
            session.close();
        }
    }
}
