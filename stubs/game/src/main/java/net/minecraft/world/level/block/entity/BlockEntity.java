// Stand-in for the game's class net.minecraft.world.level.block.entity.BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;

    /**
     * Takes no block entity type, unlike the game's constructor, which takes one first.
     */
    protected BlockEntity(final BlockPos pos, final BlockState blockState) {
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockPos getBlockPos() {
        return this.worldPosition;
    }

    public BlockState getBlockState() {
        return this.blockState;
    }

    public void setBlockState(final BlockState blockState) {
        this.blockState = blockState;
    }

    protected void loadAdditional(final ValueInput input) {
    }
}
