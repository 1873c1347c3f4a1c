package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.List;

/**
 * The recipe tags a crafting block offers, from its minecraft:crafting_table component.
 */
public record NativeCraftingContext(List<String> tags) {

    /**
     * What a plain crafting table, or a block without the component, offers.
     */
    public static final List<String> DEFAULT_TAGS = List.of("crafting_table");

    /**
     * A component without crafting tags offers the default ones.
     */
    public static NativeCraftingContext read(final CompoundTag component) {
        final ListTag<StringTag> tags = component.getListTag("crafting_tags", StringTag.class);
        if (tags == null || tags.isEmpty()) {
            return new NativeCraftingContext(DEFAULT_TAGS);
        }
        return new NativeCraftingContext(tags.getValue().stream().map(StringTag::getValue).toList());
    }

}
