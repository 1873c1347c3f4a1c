// Stand-in for the game's record net.minecraft.world.entity.player.PlayerSkin.
package net.minecraft.world.entity.player;

public record PlayerSkin() {

}
