// Stand-in for the game library's GlyphInfo (plain, no GPU/window/sound).
package com.mojang.blaze3d.font;

public interface GlyphInfo {
    float getAdvance();

    static GlyphInfo simple(final float advance) {
        return () -> advance;
    }
}
