// Stand-in for the game's record net.minecraft.world.entity.PositionMoveRotation.
package net.minecraft.world.entity;

public record PositionMoveRotation() {

}
