// Stand-in for the game library's GlyphProvider (plain, no GPU/window/sound).
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;
import org.jspecify.annotations.Nullable;

public interface GlyphProvider extends AutoCloseable {
    default @Nullable UnbakedGlyph getGlyph(final int codepoint) {
        return null;
    }

    IntSet getSupportedGlyphs();

    @Override
    default void close() {
    }
}
