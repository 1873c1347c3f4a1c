// Stand-in for the game's class net.minecraft.world.inventory.StonecutterMenu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.SelectableRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;

public class StonecutterMenu extends AbstractContainerMenu {
    private final SelectableRecipe.SingleInputSet<StonecutterRecipe> recipes = new SelectableRecipe.SingleInputSet<>(new ArrayList<>());
    private int selectedRecipeIndex = -1;

    public StonecutterMenu(final int containerId) {
        super(containerId);
    }

    public SelectableRecipe.SingleInputSet<StonecutterRecipe> getVisibleRecipes() {
        return this.recipes;
    }

    public int getNumberOfVisibleRecipes() {
        return this.recipes.size();
    }

    public int getSelectedRecipeIndex() {
        return this.selectedRecipeIndex;
    }

    /**
     * This stub only records the index, while the game's menu also sets up the result slot for the
     * chosen recipe.
     */
    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        if (id < 0 || id >= this.recipes.size()) return false;
        this.selectedRecipeIndex = id;
        return true;
    }
}
