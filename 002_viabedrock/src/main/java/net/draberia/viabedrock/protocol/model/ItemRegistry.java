package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's item definitions, as sent in its item registry, and the creative category each item
 * was assigned.
 */
public final class ItemRegistry {

    /**
     * Items without components stack to this many.
     */
    private static final int DEFAULT_STACK_SIZE = 64;
    /**
     * Below this runtime id an item without components is the item form of the block of the same
     * name.
     */
    private static final int LEGACY_BLOCK_ITEMS = 256;

    private final NativeItemDefinitions<ItemDefinitionProperties> definitions = new NativeItemDefinitions<>();
    private final Map<Integer, Integer> creativeCategories = new HashMap<>();

    public ItemRegistry(final ItemEntry[] entries) {
        for (ItemEntry entry : entries) {
            this.definitions.define(entry.id(), entry.identifier(), properties(entry));
        }
    }

    /**
     * The components sit under "components" of the entry's tag when it has that compound, else in
     * the tag itself.
     */
    private static ItemDefinitionProperties properties(final ItemEntry entry) {
        final CompoundTag root = entry.components() == null ? new CompoundTag() : entry.components();
        final CompoundTag components = root.getCompoundTag("components") != null ? root.getCompoundTag("components") : root;
        final CompoundTag itemProperties = components.getCompoundTag("item_properties");
        final int stackSize = itemProperties != null && itemProperties.get("max_stack_size") instanceof NumberTag size ? size.asInt() : DEFAULT_STACK_SIZE;
        final int maximumDamage = components.getCompoundTag("minecraft:durability") != null && components.getCompoundTag("minecraft:durability").get("max_durability") instanceof NumberTag damage ? damage.asInt() : 0;
        final List<String> tags = new ArrayList<>();
        final ListTag<StringTag> itemTags = components.getListTag("item_tags", StringTag.class);
        if (itemTags != null) {
            itemTags.forEach(tag -> tags.add(tag.getValue()));
        }
        String block = null;
        if (components.getCompoundTag("minecraft:block_placer") != null && components.getCompoundTag("minecraft:block_placer").get("block") instanceof StringTag placed) {
            block = placed.getValue();
        } else if (!entry.componentBased() && entry.id() < LEGACY_BLOCK_ITEMS) {
            block = entry.identifier().replace("minecraft:item.", "minecraft:");
        }
        final ItemStackingProperties stacking = entry.componentBased()
            ? new ComponentItemStackingProperties(stackSize)
            : new LegacyItemStackingProperties(stackSize, maximumDamage);
        return new ItemDefinitionProperties(stacking, List.copyOf(tags), block, ItemAnimationData.fromNetworkComponents(components));
    }

    /**
     * Builds the stack a resolved header describes; a header without a definition gives an empty
     * item.
     */
    public static BedrockItem construct(final ItemStackHeader header) {
        if (header.definition() == null) {
            return BedrockItem.empty();
        }
        final BedrockItem item = new BedrockItem(header.definition(), header.auxiliary(), (byte) header.count());
        if (header.block() != null) {
            item.setBlockRuntimeId(header.block().runtimeId());
        }
        return item;
    }

    public NativeItemDefinitions.Lookup<ItemDefinitionProperties> lookup(final String identifier, final int auxiliary) {
        return this.definitions.lookup(identifier, auxiliary);
    }

    public NativeItemDefinitions.Definition<ItemDefinitionProperties> definition(final int id) {
        return this.definitions.definition(id);
    }

    /**
     * Null for an empty stack or an id the server did not define.
     */
    public NativeItemDefinitions.Definition<ItemDefinitionProperties> definition(final BedrockItem item) {
        return item.isEmpty() ? null : this.definitions.definition(item.identifier());
    }

    /**
     * The definition registered under the given definition's name, so a stale or aliased
     * definition resolves to the one in force.
     */
    public NativeItemDefinitions.Definition<?> canonicalDefinition(final NativeItemDefinitions.Definition<?> definition) {
        final NativeItemDefinitions.Definition<ItemDefinitionProperties> named = this.definitions.lookup(definition.identifier(), 0).definition();
        return named != null ? named : definition;
    }

    public Collection<NativeItemDefinitions.Definition<ItemDefinitionProperties>> definitions() {
        return this.definitions.definitions();
    }

    public Collection<String> tags(final NativeItemDefinitions.Definition<?> definition) {
        return properties(definition).tags();
    }

    public String associatedBlock(final NativeItemDefinitions.Definition<?> definition) {
        return properties(definition).associatedBlock();
    }

    public static ItemDefinitionProperties properties(final NativeItemDefinitions.Definition<?> definition) {
        return (ItemDefinitionProperties) definition.receiver();
    }

    /**
     * Puts a defined item into a creative category. An item keeps the first category it was put
     * in; putting it into another one fails, as does an unknown item.
     */
    public boolean assignCreativeCategory(final int id, final int category) {
        if (this.definitions.definition(id) == null) {
            return false;
        }
        return this.creativeCategories.computeIfAbsent(id, ignored -> category) == category;
    }

    /**
     * 0 for an item in no creative category.
     */
    public int creativeCategory(final int id) {
        return this.creativeCategories.getOrDefault(id, 0);
    }

}
