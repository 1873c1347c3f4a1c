// Stand-in for the game's enum net.minecraft.world.level.GameType.
package net.minecraft.world.level;

public enum GameType {
    ;
}
