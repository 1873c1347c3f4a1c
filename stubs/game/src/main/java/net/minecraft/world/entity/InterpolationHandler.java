// Stand-in for the game's class net.minecraft.world.entity.InterpolationHandler.
package net.minecraft.world.entity;

public class InterpolationHandler {

}
