// Stand-in for the game's interface net.minecraft.world.level.CardinalLighting.
package net.minecraft.world.level;

public interface CardinalLighting {

}
