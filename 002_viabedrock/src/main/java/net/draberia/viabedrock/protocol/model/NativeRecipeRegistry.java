package net.draberia.viabedrock.protocol.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.RecipeMolangExpression;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;

/**
 * Resolves recipe ingredients against the item registry in force: which item names, with which
 * auxiliary value, each ingredient accepts. Resolutions are kept for the life of the registry.
 */
public final class NativeRecipeRegistry {

    private final ItemRegistry items;
    private final BlockStateRewriter blocks;
    private final Map<ItemDescriptor, Resolution> resolutions = new HashMap<>();

    public NativeRecipeRegistry(final ItemRegistry items, final BlockStateRewriter blocks) {
        this.items = items;
        this.blocks = blocks;
    }

    public ItemRegistry items() {
        return this.items;
    }

    /**
     * A blank ingredient resolves to no items. A named block item whose block has no item state
     * for the auxiliary value resolves to no items as well, like a name or query that matches no
     * definition.
     */
    public Resolution resolve(final ItemDescriptor descriptor) {
        return this.resolutions.computeIfAbsent(descriptor, this::resolveUncached);
    }

    private Resolution resolveUncached(final ItemDescriptor descriptor) {
        return switch (descriptor) {
            case ItemDescriptor.InvalidDescriptor ignored -> new Resolution(Set.of(), Resolution.ANY);
            case ItemDescriptor.ItemNameDescriptor named -> {
                final NativeItemDefinitions.Lookup<?> lookup = this.items.lookup(named.fullName(), named.auxValue());
                if (lookup.definition() == null) {
                    yield new Resolution(Set.of(), Resolution.ANY);
                }
                final boolean any = named.auxValue() == -1 || named.auxValue() == ItemDescriptor.ANY_AUXILIARY;
                final String block = this.items.associatedBlock(lookup.definition());
                if (!any && block != null && this.blocks.blockItemState(block, (short) lookup.auxiliary()) == null) {
                    yield new Resolution(Set.of(), Resolution.ANY);
                }
                yield new Resolution(Set.of(lookup.definition().identifier()), any ? Resolution.ANY : lookup.auxiliary());
            }
            case ItemDescriptor.ItemTagDescriptor tagged -> this.byTags(tags -> tags.contains(tagged.itemTag()));
            case ItemDescriptor.MolangDescriptor molang -> RecipeMolangExpression.compile(molang.tagExpression())
                .map(query -> this.byTags(query::matches))
                .orElseGet(() -> new Resolution(Set.of(), Resolution.ANY));
        };
    }

    private Resolution byTags(final Predicate<java.util.Collection<String>> matches) {
        return new Resolution(this.items.definitions().stream()
            .filter(definition -> matches.test(this.items.tags(definition)))
            .map(NativeItemDefinitions.Definition::identifier)
            .collect(Collectors.toUnmodifiableSet()), Resolution.ANY);
    }

    /**
     * The item names an ingredient accepts and the auxiliary value they must have (ANY for any).
     * Equal resolutions accept the same stacks.
     */
    public record Resolution(Set<String> identifiers, int auxiliary) {
        public static final int ANY = -1;

        public boolean accepts(final ItemRecipeDescriptor descriptor) {
            return descriptor != null && this.identifiers.contains(descriptor.key().identifier())
                && (this.auxiliary == ANY || this.auxiliary == descriptor.key().auxiliary());
        }
    }

}
