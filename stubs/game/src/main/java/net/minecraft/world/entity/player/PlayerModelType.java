// Stand-in for the game's enum net.minecraft.world.entity.player.PlayerModelType.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    ;
}
