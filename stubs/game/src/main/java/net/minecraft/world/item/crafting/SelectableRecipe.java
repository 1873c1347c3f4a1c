// Stand-in for the game's record net.minecraft.world.item.crafting.SelectableRecipe.
package net.minecraft.world.item.crafting;

public record SelectableRecipe<T>() {

}
