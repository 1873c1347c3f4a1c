package com.viaversion.viafabricplus.bedrock.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Bedrock's held-key trapdoor placement: while the use key stays down, every further trapdoor
 * takes the facing and half of the first one, is clicked at the same height within its block and
 * continues on the first one's layer.
 */
public final class TrapdoorPlacement {
    /**
     * The first trapdoor placed while held; null until then and after clear().
     */
    private BlockState first;
    private BlockPos support;
    private double clickY;

    public void clear() {
        this.first = null;
        this.support = null;
    }

    /**
     * Only the first placed trapdoor is kept; later placements and other blocks change nothing.
     */
    public void remember(final BlockState state, final BlockPos support, final Vec3 hit) {
        if (this.first != null || !(state.getBlock() instanceof TrapDoorBlock)) return;
        this.first = state;
        this.support = support;
        this.clickY = hit.y - support.getY();
    }

    /**
     * After the first trapdoor, a target must be on the first support's layer and hold no
     * trapdoor yet.
     */
    public boolean allows(final BlockPos target, final BlockState state) {
        return this.first == null || target.getY() == this.support.getY() && !(state.getBlock() instanceof TrapDoorBlock);
    }

    /**
     * The hit relative to the block; after the first trapdoor its height is the first click's.
     */
    public Vec3 clickPosition(final BlockPos pos, final Vec3 hit) {
        final Vec3 relative = hit.subtract(Vec3.atLowerCornerOf(pos));
        return this.first == null ? relative : new Vec3(relative.x, this.clickY, relative.z);
    }

    public BlockState apply(final BlockState state) {
        if (this.first == null || !(state.getBlock() instanceof TrapDoorBlock)) return state;
        return state
            .setValue(BlockStateProperties.HORIZONTAL_FACING, this.first.getValue(BlockStateProperties.HORIZONTAL_FACING))
            .setValue(BlockStateProperties.HALF, this.first.getValue(BlockStateProperties.HALF));
    }
}
