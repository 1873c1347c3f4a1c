// Stand-in for the game's class net.minecraft.world.scores.PlayerTeam.
package net.minecraft.world.scores;

public class PlayerTeam {

}
