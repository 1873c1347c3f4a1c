package net.draberia.viabedrock.api.model.container;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Which stacks the recipe book may take as ingredients.
 */
final class RecipeIngredientMatcher {

    private RecipeIngredientMatcher() {
    }

    /**
     * Renamed or enchanted stacks are never used up by the recipe book, nor is an empty one.
     */
    static boolean eligible(final BedrockItem item) {
        if (item.isEmpty()) {
            return false;
        }
        if (item.tag() == null) {
            return true;
        }
        final boolean named = item.tag().getCompoundTag("display") != null && item.tag().getCompoundTag("display").contains("Name");
        return !named && !item.tag().contains("ench");
    }

}
