// Stand-in for the game's class net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

public class Fluids {

}
