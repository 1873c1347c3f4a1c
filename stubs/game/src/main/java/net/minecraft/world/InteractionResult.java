// Stand-in for the game's interface net.minecraft.world.InteractionResult.
package net.minecraft.world;

public interface InteractionResult {

}
