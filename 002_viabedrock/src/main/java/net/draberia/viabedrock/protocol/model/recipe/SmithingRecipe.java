package net.draberia.viabedrock.protocol.model.recipe;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * A smithing table recipe: template, base and addition give the result (empty for a trim, whose
 * result is the trimmed base).
 */
public final class SmithingRecipe extends Recipe {

    private final ItemDescriptor template;
    private final ItemDescriptor baseIngredient;
    private final ItemDescriptor additionIngredient;
    private final BedrockItem result;

    public SmithingRecipe(final String uniqueId, final String recipeTag, final ItemDescriptor template, final ItemDescriptor baseIngredient,
                          final ItemDescriptor additionIngredient, final BedrockItem result) {
        super(uniqueId, recipeTag, 0);
        this.template = template;
        this.baseIngredient = baseIngredient;
        this.additionIngredient = additionIngredient;
        this.result = result;
    }

    public ItemDescriptor getTemplate() {
        return this.template;
    }

    public ItemDescriptor getBaseIngredient() {
        return this.baseIngredient;
    }

    public ItemDescriptor getAdditionIngredient() {
        return this.additionIngredient;
    }

    /**
     * A copy, so a caller that adjusts the result does not change the recipe.
     */
    public BedrockItem getResult() {
        return this.result.copy();
    }

}
