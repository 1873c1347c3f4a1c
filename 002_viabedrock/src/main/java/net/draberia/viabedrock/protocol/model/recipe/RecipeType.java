package net.draberia.viabedrock.protocol.model.recipe;

/**
 * The kinds of crafting data entries the translation handles.
 */
public enum RecipeType {
    SHAPED,
    SHAPELESS,
    USER_DATA_SHAPELESS,
    SMITHING_TRIM,
    SMITHING_TRANSFORM
}
