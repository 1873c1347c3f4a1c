/*
 * Expands a recipe ItemDescriptor into the concrete items it accepts. A name descriptor resolves
 * to one registry definition. Tag and Molang descriptors filter every registry definition by its
 * tags. Each surviving definition becomes an item through ItemRewriter. Unresolvable or
 * unsupported descriptors yield an empty list, and the result is always an unmodifiable list.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.RecipeMolangExpression;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public final class CookingRecipeInputs {

    /**
     * Only static helpers; the class cannot be instantiated.
     */
    private CookingRecipeInputs() {
    }

    public static List<BedrockItem> expand(final UserConnection user, final ItemDescriptor descriptor) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        final ItemRegistry registry = items.getItemRegistry();
        final List<? extends NativeItemDefinitions.Definition<?>> definitions;
        if (descriptor instanceof final ItemDescriptor.ItemNameDescriptor named) {
            final NativeItemDefinitions.Lookup<?> lookup = registry.lookup(named.fullName(), named.auxValue());
            final NativeItemDefinitions.Definition<?> definition = lookup.definition();
            // An unknown name or aux value yields no inputs.
            if (definition == null) {
                return List.of();
            }
            final String association = registry.associatedBlock(definition);
            // A definition tied to a block is dropped when BlockStateRewriter has no item state
            // for that block at the looked-up auxiliary value.
            if (association != null && user.get(BlockStateRewriter.class).blockItemState(association, (short) lookup.auxiliary()) == null) {
                return List.of();
            }
            definitions = List.of(definition);
        } else {
            final Predicate<Collection<String>> matches;
            if (descriptor instanceof final ItemDescriptor.ItemTagDescriptor tagged) {
                matches = tags -> tags.contains(tagged.itemTag());
            } else if (descriptor instanceof final ItemDescriptor.MolangDescriptor molang) {
                // An expression that fails to compile yields no inputs instead of matching
                // anything.
                final RecipeMolangExpression query = RecipeMolangExpression.compile(molang.tagExpression()).orElse(null);
                if (query == null) {
                    return List.of();
                }
                matches = query::matches;
            } else {
                return List.of();
            }
            // Each registry definition is tested against its own tag collection.
            definitions = registry.definitions().stream()
                .filter(entry -> matches.test(registry.tags(entry)))
                .toList();
        }

        final List<BedrockItem> result = new ArrayList<>();
        for (NativeItemDefinitions.Definition<?> definition : definitions) {
            // Each definition becomes one item built with the arguments 0 and 1. Definitions that
            // produce an empty item are skipped.
            final BedrockItem input = items.createDefinitionItem(definition, 0, 1);
            if (!input.isEmpty()) {
                result.add(input);
            }
        }
        return List.copyOf(result);
    }

}
