// Stand-in for the game's class net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

public class FluidState {

}
