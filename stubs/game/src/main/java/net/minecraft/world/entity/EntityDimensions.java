// Stand-in for the game's record net.minecraft.world.entity.EntityDimensions.
package net.minecraft.world.entity;

public record EntityDimensions() {

}
