// Stand-in for the game's class net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

public class BlockState extends BlockBehaviour.BlockStateBase {

}
