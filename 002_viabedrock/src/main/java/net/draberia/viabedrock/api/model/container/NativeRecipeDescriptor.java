package net.draberia.viabedrock.api.model.container;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.NativeRecipeRegistry;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

/**
 * One ingredient position of a registered recipe, resolved against the item registry in force. The
 * resolution is kept until a registry over other item definitions asks for it.
 */
public final class NativeRecipeDescriptor {

    private static final List<String> FAMILY_SUFFIXES = List.of("_log", "_wood", "_stem", "_hyphae", "_planks", "_slab", "_block");

    private final ItemDescriptor descriptor;
    private ItemRegistry resolvedItems;
    private NativeRecipeRegistry.Resolution resolution;

    private NativeRecipeDescriptor(final ItemDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * A blank position needs no registry; any other ingredient is resolved at once against the
     * supplied one.
     */
    public static NativeRecipeDescriptor resolve(final ItemDescriptor descriptor, final Supplier<NativeRecipeRegistry> registry) {
        final NativeRecipeDescriptor resolved = new NativeRecipeDescriptor(descriptor);
        if (!(descriptor instanceof ItemDescriptor.InvalidDescriptor)) {
            resolved.resolution(registry.get());
        }
        return resolved;
    }

    /**
     * The wood family an item name belongs to: "minecraft:stripped_dark_oak_log" gives "dark_oak",
     * "minecraft:bamboo_block" gives "bamboo". Names of no family give "".
     */
    public static String familyPrefix(final String identifier) {
        String path = identifier.substring(identifier.indexOf(':') + 1);
        if (path.startsWith("stripped_")) {
            path = path.substring("stripped_".length());
        }
        for (String suffix : FAMILY_SUFFIXES) {
            if (path.endsWith(suffix) && path.length() > suffix.length()) {
                return path.substring(0, path.length() - suffix.length());
            }
        }
        return "";
    }

    private NativeRecipeRegistry.Resolution resolution(final NativeRecipeRegistry registry) {
        if (this.resolution == null || this.resolvedItems != registry.items()) {
            this.resolution = registry.resolve(this.descriptor);
            this.resolvedItems = registry.items();
        }
        return this.resolution;
    }

    /**
     * Whether this is a blank position, which only an empty slot fills.
     */
    public boolean isEmpty(final NativeRecipeRegistry registry) {
        return this.descriptor instanceof ItemDescriptor.InvalidDescriptor;
    }

    /**
     * The stack shown for this position: the first accepted item by name, or the first of the
     * preferred family. Null when no item is accepted.
     */
    public Preview preview(final NativeRecipeRegistry registry, final String family, final int amount) {
        final NativeRecipeRegistry.Resolution resolved = this.resolution(registry);
        final List<String> names = resolved.identifiers().stream().sorted().toList();
        if (names.isEmpty()) {
            return null;
        }
        final String name = names.stream().filter(identifier -> familyPrefix(identifier).equals(family)).findFirst().orElse(names.getFirst());
        final int auxiliary = resolved.auxiliary() == NativeRecipeRegistry.Resolution.ANY ? 0 : resolved.auxiliary();
        final NativeItemDefinitions.Definition<?> definition = registry.items().lookup(name, auxiliary).definition();
        return new Preview(new ItemRecipeDescriptor(new ItemRecipeKey(name, auxiliary), registry.items().tags(definition)), amount);
    }

    /**
     * A blank position takes only an empty stack; any other takes a non-empty stack whose
     * description it accepts.
     */
    public boolean matchesSource(final BedrockItem item, final NativeRecipeRegistry registry, final Function<BedrockItem, ItemRecipeDescriptor> describe) {
        if (this.isEmpty(registry)) {
            return item.isEmpty();
        }
        return !item.isEmpty() && this.resolution(registry).accepts(describe.apply(item));
    }

    /**
     * Equal for positions that accept the same stacks.
     */
    public Object resolved(final NativeRecipeRegistry registry) {
        return this.resolution(registry);
    }

    /**
     * The description a craft request gives for the source stack, or null when this position does
     * not accept it.
     */
    public ItemRecipeDescriptor craftDescriptor(final ItemRecipeDescriptor source, final NativeRecipeRegistry registry) {
        return this.resolution(registry).accepts(source) ? source : null;
    }

    public record Preview(ItemRecipeDescriptor descriptor, int amount) {
    }

}
