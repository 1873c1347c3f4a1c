// Stand-in for the game's interface net.minecraft.world.level.BlockAndLightGetter.
package net.minecraft.world.level;

public interface BlockAndLightGetter extends BlockGetter {

}
