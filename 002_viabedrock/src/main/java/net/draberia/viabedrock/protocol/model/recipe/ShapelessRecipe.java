/*
 * Holds a shapeless recipe: the common Recipe fields plus ingredient descriptors with no positions
 * and the result stacks, both kept as unmodifiable copies taken in the constructor.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * A recipe whose ingredients may lie anywhere in the grid.
 */
public final class ShapelessRecipe extends Recipe {

    private final List<ItemDescriptor> ingredients;
    private final List<BedrockItem> results;

    public ShapelessRecipe(final String uniqueId, final String recipeTag, final int priority, final List<ItemDescriptor> ingredients, final List<BedrockItem> results) {
        super(uniqueId, recipeTag, priority);
        // List.copyOf also rejects a null element with a NullPointerException.
        this.ingredients = List.copyOf(ingredients);
        this.results = List.copyOf(results);
    }

    public List<ItemDescriptor> getIngredients() {
        return this.ingredients;
    }

    public List<BedrockItem> getResults() {
        return this.results;
    }

}
