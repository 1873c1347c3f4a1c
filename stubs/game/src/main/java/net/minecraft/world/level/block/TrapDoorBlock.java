// Stand-in for the game's class net.minecraft.world.level.block.TrapDoorBlock.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(final Properties properties) {
        super(properties);
    }
}
