// Working replacement of the text library's NBT text serializer: a component as the game's network NBT (a plain string or a compound).
package com.viaversion.viaversion.libs.mcstructs.text.serializer;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.mcstructs.text.Style;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

public final class TextComponentNbt {

    private TextComponentNbt() {
    }

    /** A plain string tag for unstyled text without siblings, else {text, style keys, extra}. */
    public static Tag serialize(final TextComponent component) {
        if (component.getStyle().isEmpty() && component.getSiblings().isEmpty()) {
            return new StringTag(component.asSingleString());
        }
        final CompoundTag tag = new CompoundTag();
        // Every component is written here as plain text with only its colour and five style flags,
        // while the text library's serializer also writes other component kinds and style parts
        // such as click and hover events, insertion and font.
        tag.putString("text", component.asSingleString());
        final Style style = component.getStyle();
        if (style.getColor() != null) {
            tag.putString("color", style.getColor().serialize());
        }
        putFlag(tag, "bold", style.getBold());
        putFlag(tag, "italic", style.getItalic());
        putFlag(tag, "underlined", style.getUnderlined());
        putFlag(tag, "strikethrough", style.getStrikethrough());
        putFlag(tag, "obfuscated", style.getObfuscated());
        if (!component.getSiblings().isEmpty()) {
            final ListTag<CompoundTag> extra = new ListTag<>(CompoundTag.class);
            for (final TextComponent sibling : component.getSiblings()) {
                final Tag siblingTag = serialize(sibling);
                if (siblingTag instanceof CompoundTag compound) {
                    extra.add(compound);
                } else {
                    final CompoundTag wrapped = new CompoundTag();
                    wrapped.put("text", siblingTag);
                    extra.add(wrapped);
                }
            }
            tag.put("extra", extra);
        }
        return tag;
    }

    private static void putFlag(final CompoundTag tag, final String key, final Boolean value) {
        if (value != null) {
            tag.putBoolean(key, value);
        }
    }
}
