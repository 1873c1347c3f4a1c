// Stand-in for the game's class net.minecraft.world.item.crafting.StonecutterRecipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/**
 * Holds no input ingredient, unlike the game's recipe.
 */
public class StonecutterRecipe {
    private final ItemStack result;

    public StonecutterRecipe(final ItemStack result) {
        this.result = result;
    }

    public ItemStack result() {
        return this.result;
    }
}
