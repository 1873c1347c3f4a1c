// Stand-in for the game's class net.minecraft.world.level.block.CrossCollisionBlock.
package net.minecraft.world.level.block;

public class CrossCollisionBlock extends Block {

}
