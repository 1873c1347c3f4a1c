// Stand-in for the game's class net.minecraft.world.item.crafting.StonecutterRecipe.
package net.minecraft.world.item.crafting;

public class StonecutterRecipe {

}
