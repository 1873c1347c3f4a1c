package net.draberia.viabedrock.protocol.model.recipe;

/**
 * A recipe from the server's crafting data: its unique id, the crafting station tag it belongs to
 * and its priority (lower wins).
 */
public abstract class Recipe {

    private final String uniqueId;
    private final String recipeTag;
    private final int priority;

    protected Recipe(final String uniqueId, final String recipeTag, final int priority) {
        this.uniqueId = uniqueId;
        this.recipeTag = recipeTag;
        this.priority = priority;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    public String getRecipeTag() {
        return this.recipeTag;
    }

    public int getPriority() {
        return this.priority;
    }

}
