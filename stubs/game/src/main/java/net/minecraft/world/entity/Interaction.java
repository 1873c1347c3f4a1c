// Stand-in for the game's class net.minecraft.world.entity.Interaction.
package net.minecraft.world.entity;

public class Interaction extends Entity {

}
