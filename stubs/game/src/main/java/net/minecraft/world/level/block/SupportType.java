// Stand-in for the game's enum net.minecraft.world.level.block.SupportType.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

public enum SupportType {
    FULL;

    public boolean isSupporting(final BlockState state, final BlockGetter level, final BlockPos pos, final Direction direction) {
        // Ignores direction; the game tests only whether that one face is full.
        return state.getBlockSupportShape(level, pos) == Shapes.block();
    }
}
