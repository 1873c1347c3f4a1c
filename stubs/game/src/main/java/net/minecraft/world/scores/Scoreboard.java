// Stand-in for the game's class net.minecraft.world.scores.Scoreboard.
package net.minecraft.world.scores;

public class Scoreboard {

}
