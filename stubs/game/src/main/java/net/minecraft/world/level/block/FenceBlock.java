// Stand-in for the game's class net.minecraft.world.level.block.FenceBlock.
package net.minecraft.world.level.block;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(final Properties properties) {
        super(properties);
    }
}
