package net.draberia.viabedrock.protocol.model.recipe;

import java.util.Collection;

/**
 * A concrete stack described for recipe matching: its key and its item tags.
 */
public record ItemRecipeDescriptor(ItemRecipeKey key, Collection<String> tags) {
}
