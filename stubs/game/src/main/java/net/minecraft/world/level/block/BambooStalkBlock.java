// Stand-in for the game's class net.minecraft.world.level.block.BambooStalkBlock.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {

}
