// Stand-in for the game's interface net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(final BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    default int getLightEmission(final BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }

    // The stand-in has no blocks to walk between the two positions.
    static boolean forEachBlockIntersectedBetween(final Vec3 from, final Vec3 to, final AABB boxAtTarget, final BlockStepVisitor visitor) {
        // Never calls the visitor, whereas the game visits each block crossed and stops once the
        // visitor returns false.
        return true;
    }

    @FunctionalInterface
    interface BlockStepVisitor {
        boolean visit(BlockPos pos, int step);
    }
}
