// Stand-in for the game's record net.minecraft.world.entity.player.Input.
package net.minecraft.world.entity.player;

public record Input() {

}
