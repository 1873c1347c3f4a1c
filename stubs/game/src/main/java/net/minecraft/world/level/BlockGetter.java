// Stand-in for the game's interface net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

public interface BlockGetter {

}
