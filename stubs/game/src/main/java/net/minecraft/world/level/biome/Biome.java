// Stand-in for the game's class net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

public class Biome {

}
