// Stand-in for the game's record net.minecraft.core.GlobalPos.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static GlobalPos of(final ResourceKey<Level> dimension, final BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
