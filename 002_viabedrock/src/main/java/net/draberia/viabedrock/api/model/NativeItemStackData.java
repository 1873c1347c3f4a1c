package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ShortTag;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * The Bedrock identity of a stack: its runtime id, aux value and user data (its NBT, or null). A
 * Java item keeps it in custom data under viabedrock:item_stack, version 3.
 */
public record NativeItemStackData(int identifier, short data, CompoundTag userData) {

    private static final int VERSION = 3;

    public static NativeItemStackData fromItem(final BedrockItem item) {
        return new NativeItemStackData(item.identifier(), item.data(), item.tag() == null ? null : item.tag().copy());
    }

    /**
     * Null for a missing tag or one of another version or shape.
     */
    public static NativeItemStackData fromTag(final CompoundTag tag) {
        if (tag == null
            || !(tag.get("version") instanceof final IntTag version) || version.asInt() != VERSION
            || !(tag.get("identifier") instanceof final IntTag identifier)
            || !(tag.get("data") instanceof final ShortTag data)) {
            return null;
        }
        return new NativeItemStackData(identifier.asInt(), data.asShort(), tag.getCompoundTag("user_data"));
    }
}
