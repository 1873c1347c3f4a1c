// Stand-in for the game's class net.minecraft.world.scores.Objective.
package net.minecraft.world.scores;

public class Objective {

}
