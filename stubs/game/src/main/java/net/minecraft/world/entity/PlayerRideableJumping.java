// Stand-in for the game's interface net.minecraft.world.entity.PlayerRideableJumping.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {

}
