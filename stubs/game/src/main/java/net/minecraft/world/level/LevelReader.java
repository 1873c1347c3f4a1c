// Stand-in for the game's interface net.minecraft.world.level.LevelReader.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndLightGetter {
}
