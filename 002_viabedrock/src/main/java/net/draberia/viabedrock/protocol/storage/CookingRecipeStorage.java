package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;

/**
 * The server's furnace recipes: an input, the item it cooks into and the tag of the station that
 * cooks it (furnace, blast_furnace, smoker...). A recipe is named by its place in the list.
 */
public class CookingRecipeStorage implements StorableObject {

    private final List<Recipe> recipes = new ArrayList<>();

    /**
     * Adds the recipes, replacing the known ones when clear is set.
     */
    public void update(final List<Recipe> recipes, final boolean clear) {
        if (clear) {
            this.recipes.clear();
        }
        this.recipes.addAll(recipes);
    }

    public List<Recipe> recipes() {
        return List.copyOf(this.recipes);
    }

    public record Recipe(ItemDescriptor input, BedrockItem output, String tag) {
    }

}
