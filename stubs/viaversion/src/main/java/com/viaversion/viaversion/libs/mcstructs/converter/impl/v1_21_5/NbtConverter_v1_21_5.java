// Working replacement of the text library's NbtConverter_v1_21_5: builds values as the game's NBT tags.
package com.viaversion.viaversion.libs.mcstructs.converter.impl.v1_21_5;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.libs.mcstructs.text.serializer.TextComponentNbt;

public final class NbtConverter_v1_21_5 {

    public static final NbtConverter_v1_21_5 INSTANCE = new NbtConverter_v1_21_5();

    private NbtConverter_v1_21_5() {
    }

    public Tag component(final TextComponent component) {
        return TextComponentNbt.serialize(component);
    }
}
