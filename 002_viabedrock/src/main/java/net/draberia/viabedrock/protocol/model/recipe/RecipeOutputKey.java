package net.draberia.viabedrock.protocol.model.recipe;

/**
 * Groups recipe outputs by item name, so a query stack finds the recipes that may make it.
 */
public record RecipeOutputKey(String identifier) {
}
