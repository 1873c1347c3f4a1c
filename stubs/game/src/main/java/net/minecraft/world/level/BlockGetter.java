// Stand-in for the game's interface net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(final BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default int getLightEmission(final BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }
}
