// Stand-in for the game's class net.minecraft.world.level.block.state.pattern.BlockInWorld: a block of a level by its position.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public class BlockInWorld {
    public BlockInWorld(final LevelReader level, final BlockPos pos, final boolean loadChunks) {
    }
}
