// Stand-in for the game library's UnbakedGlyph (plain, no GPU/window/sound).
package com.mojang.blaze3d.font;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import org.jspecify.annotations.Nullable;

public interface UnbakedGlyph {
    GlyphInfo info();

    BakedGlyph bake(Stitcher stitcher);

    interface Stitcher {
        @Nullable BakedGlyph stitch(GlyphInfo info, Object image);
    }
}
