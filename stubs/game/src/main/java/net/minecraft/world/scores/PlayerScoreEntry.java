// Stand-in for the game's record net.minecraft.world.scores.PlayerScoreEntry.
package net.minecraft.world.scores;

public record PlayerScoreEntry() {

}
