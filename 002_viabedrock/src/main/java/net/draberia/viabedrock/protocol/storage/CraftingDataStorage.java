package net.draberia.viabedrock.protocol.storage;

import net.draberia.viabedrock.protocol.model.recipe.Recipe;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;

/**
 * One crafting data entry of the server: the recipe, the network id requests name it by, its kind,
 * and whether it needs no unlock.
 */
public record CraftingDataStorage(Recipe recipe, int networkId, RecipeType type, boolean alwaysUnlocked) {
}
