// Stand-in for the game's class net.minecraft.world.level.block.state.BlockBehaviour.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {

    public static class Properties {
    }

    public static class BlockStateBase {
    }
}
