// Stand-in for the game library's Lighting (plain, no GPU/window/sound).
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import org.jspecify.annotations.Nullable;

public class Lighting {
    public static final int UBO_SIZE = new Std140SizeCalculator().putVec4().putVec4().get();
    private @Nullable Entry current;

    /**
     * Only stores the entry. The game library instead binds that entry's lights for shaders.
     */
    public void setupFor(final Entry entry) {
        this.current = entry;
    }

    public @Nullable Entry current() {
        return this.current;
    }

    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI,
        PLAYER_SKIN
    }
}
