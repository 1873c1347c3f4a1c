/*
 * Checks that TrapdoorPlacement locks onto the first trapdoor it remembers. Later trapdoor states
 * take that trapdoor's facing and half, clicks are moved to its height, and placement is held to
 * its layer until clear() frees it.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TrapdoorPlacementTest {
    private static final TrapDoorBlock TRAPDOOR = new TrapDoorBlock(BlockBehaviour.Properties.of());

    /**
     * While the key is held, later trapdoors take the first one's facing and half, are clicked at
     * its height and stay on its layer; after clear() placement is free again.
     */
    @Test
    void laterTrapdoorsFollowTheFirst() {
        final TrapdoorPlacement placement = new TrapdoorPlacement();
        final BlockState first = TRAPDOOR.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
            .setValue(BlockStateProperties.HALF, Half.TOP);
        final BlockPos support = new BlockPos(0, 64, 0);
        // Only this first remember counts. The second call, at another spot with a default state,
        // changes none of the results that follow.
        placement.remember(first, support, new Vec3(0.5, 64.8, 0.5));
        placement.remember(TRAPDOOR.defaultBlockState(), new BlockPos(9, 64, 9), new Vec3(9.5, 64.1, 9.5));

        // The bottom half asked for here is replaced by the remembered top half.
        final BlockState next = placement.apply(TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HALF, Half.BOTTOM));
        assertEquals(Direction.EAST, next.getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertEquals(Half.TOP, next.getValue(BlockStateProperties.HALF));
        // The height comes from the first click, 64.8 on a support at y 64, which gives 0.8 in
        // place of this click's own 0.2.
        assertEquals(0.8, placement.clickPosition(new BlockPos(1, 64, 0), new Vec3(1.25, 64.2, 0.5)).y, 1.0e-9);
        assertTrue(placement.allows(new BlockPos(1, 64, 0), Blocks.AIR.defaultBlockState()));
        // One block above the first trapdoor's layer is refused.
        assertFalse(placement.allows(new BlockPos(1, 65, 0), Blocks.AIR.defaultBlockState()));
        // A spot that already holds a trapdoor state is refused even on the right layer.
        assertFalse(placement.allows(new BlockPos(1, 64, 0), first));
        // A state that is not a trapdoor comes back as the very same instance.
        assertSame(Blocks.AIR.defaultBlockState(), placement.apply(Blocks.AIR.defaultBlockState()));

        placement.clear();
        // After clear the click keeps its own height, 64.2 minus 64.
        assertEquals(0.2, placement.clickPosition(new BlockPos(1, 64, 0), new Vec3(1.25, 64.2, 0.5)).y, 1.0e-9);
        assertTrue(placement.allows(new BlockPos(1, 65, 0), first));
    }
}
