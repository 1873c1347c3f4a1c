package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * The hover text a Bedrock item's own NBT adds: its custom name (when asked for) and lore lines
 * from the display compound, one per line.
 */
public final class NativeItemHoverText {

    private NativeItemHoverText() {
    }

    /**
     * Null when the user data has no custom name or lore to show.
     */
    public static String custom(final boolean name, final CompoundTag userData) {
        if (userData == null || !(userData.get("display") instanceof final CompoundTag display)) return null;
        final List<String> lines = new ArrayList<>();
        if (name && display.get("Name") instanceof final StringTag customName) lines.add(customName.getValue());
        if (display.get("Lore") instanceof final ListTag<?> lore) {
            for (final Tag line : lore) {
                if (line instanceof final StringTag text) lines.add(text.getValue());
            }
        }
        return lines.isEmpty() ? null : String.join("\n", lines);
    }
}
