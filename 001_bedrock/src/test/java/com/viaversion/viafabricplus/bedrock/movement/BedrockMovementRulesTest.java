package com.viaversion.viafabricplus.bedrock.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BedrockMovementRulesTest {
    private static final AABB BODY = new AABB(0.5, 64.0, 0.2, 1.1, 65.8, 0.8);
    private static final AABB BLOCK = new AABB(0, 64, 0, 1, 65, 1);

    private static BlockGetter fluids(final Map<BlockPos, FluidState> fluids) {
        return new BlockGetter() {
            @Override
            public BlockState getBlockState(final BlockPos pos) {
                throw new AssertionError("only fluids are read");
            }

            @Override
            public FluidState getFluidState(final BlockPos pos) {
                return fluids.getOrDefault(pos, Fluids.EMPTY.defaultFluidState());
            }
        };
    }

    /**
     * A body stuck in a block is pushed 0.1 away from the block's center; when a wall blocks that
     * side the push turns around, and the push joins the motion only up to its own size.
     */
    @Test
    void depenetrationPushesAwayFromTheBlockUnlessAWallIsThere() {
        final Vec2 free = BedrockDepenetration.push(BODY, List.of(BLOCK));
        assertEquals(0.1f, free.x, 1.0e-6f);
        assertEquals(0.0f, free.y, 1.0e-6f);

        final Vec2 walled = BedrockDepenetration.push(BODY, List.of(BLOCK, new AABB(1.5, 64, 0, 2.5, 66, 1)));
        assertEquals(-0.1f, walled.x, 1.0e-6f);

        assertEquals(0.1, BedrockDepenetration.accumulate(0.05, 0.1f), 1.0e-6);
        assertEquals(0.2, BedrockDepenetration.accumulate(0.2, 0.1f), 1.0e-9);
    }

    /**
     * Sprinting stops when the body barely moves along the axis it mostly walked on.
     */
    @Test
    void sprintStopsWhenTheMainAxisIsBlocked() {
        assertTrue(BedrockSprintCollision.blocksSprint(0.05, 0.2, 0.05, 0.0));
        assertFalse(BedrockSprintCollision.blocksSprint(0.05, 0.2, 0.0, 0.2));
    }

    /**
     * Flowing water next to the body's edge makes a still pool a current; still lava in the lava
     * box means no current, whatever the water does.
     */
    @Test
    void currentContactComesFromFlowingFluidAtTheEdge() {
        final AABB body = new AABB(0.2, 64.0, 0.2, 0.8, 65.8, 0.8);
        final AABB water = BedrockFluidPhysics.interactionBox(body);
        final BlockPos pool = new BlockPos(0, 64, 0);
        final BedrockFluidPhysics.CurrentContact contact = BedrockFluidPhysics.currentContact(fluids(Map.of(
                pool, Fluids.WATER.getSource(false),
                new BlockPos(0, 65, 0), Fluids.WATER.getSource(false),
                new BlockPos(1, 64, 0), Fluids.WATER.getFlowing(5, false))), body, water);
        assertEquals(FluidTags.WATER, contact.fluid());
        assertEquals(List.of(pool, new BlockPos(0, 65, 0)), contact.cells());

        assertNull(BedrockFluidPhysics.currentContact(fluids(Map.of(
                pool, Fluids.LAVA.getSource(false),
                new BlockPos(0, 65, 0), Fluids.WATER.getFlowing(5, false))), body, water));
    }

    /**
     * Flowing water at amount 4 reaches 4/9 below the block top; falling water fills the block.
     */
    @Test
    void headIsInWaterBelowTheFlowingSurface() {
        final BlockPos pos = new BlockPos(0, 64, 0);
        assertTrue(BedrockFluidPhysics.isHeadInWater(fluids(Map.of(pos, Fluids.WATER.getFlowing(4, false))), new Vec3(0.5, 64.5, 0.5)));
        assertFalse(BedrockFluidPhysics.isHeadInWater(fluids(Map.of(pos, Fluids.WATER.getFlowing(4, false))), new Vec3(0.5, 64.6, 0.5)));
        assertTrue(BedrockFluidPhysics.isHeadInWater(fluids(Map.of(pos, Fluids.WATER.getFlowing(4, true))), new Vec3(0.5, 64.9, 0.5)));
    }

    /**
     * A rising bubble column caps at 0.7 below the surface and 1.8 at it; a sinking one at -0.3
     * below it.
     */
    @Test
    void bubbleColumnsCapTheirSpeed() {
        assertEquals(0.7f, BedrockFluidPhysics.bubbleColumnY(0.68, false, false));
        assertEquals(0.78f, BedrockFluidPhysics.bubbleColumnY(0.68, false, true), 1.0e-6f);
        assertEquals(-0.3f, BedrockFluidPhysics.bubbleColumnY(-0.29, true, false));
    }
}
