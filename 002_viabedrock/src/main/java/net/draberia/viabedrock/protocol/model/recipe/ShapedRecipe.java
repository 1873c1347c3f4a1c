/*
 * Holds a shaped crafting recipe: the common Recipe fields plus a width by height grid of
 * ingredient descriptors stored row by row, the result stacks and a mirroring flag. The
 * constructor checks that the grid is complete and keeps unmodifiable copies, so later changes to
 * the caller's lists do not reach the recipe.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * A crafting recipe with a pattern of width x height ingredients, row by row.
 */
public final class ShapedRecipe extends Recipe {

    private final int width;
    private final int height;
    private final List<ItemDescriptor> ingredients;
    private final List<BedrockItem> results;
    private final boolean mirrored;

    public ShapedRecipe(final String uniqueId, final String recipeTag, final int priority, final int width, final int height,
                        final List<ItemDescriptor> ingredients, final List<BedrockItem> results, final boolean mirrored) {
        super(uniqueId, recipeTag, priority);
        // A 3 by 2 pattern needs exactly 6 descriptors, blanks included; a descriptor's index is
        // row * width + column.
        if (ingredients.size() != width * height) {
            throw new IllegalArgumentException("Shaped recipe pattern does not match its size");
        }
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.results = List.copyOf(results);
        this.mirrored = mirrored;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public List<ItemDescriptor> getIngredients() {
        return this.ingredients;
    }

    public List<BedrockItem> getResults() {
        return this.results;
    }

    /**
     * Whether the pattern also matches flipped left to right.
     */
    public boolean isMirrored() {
        return this.mirrored;
    }

}
