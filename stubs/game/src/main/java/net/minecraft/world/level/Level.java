// Stand-in for the game's class net.minecraft.world.level.Level.
package net.minecraft.world.level;

public class Level implements BlockAndLightGetter {

}
