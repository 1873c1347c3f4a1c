// Stand-in for the game library's GlyphProvider (plain, no GPU/window/sound).
package com.mojang.blaze3d.font;

public interface GlyphProvider extends AutoCloseable {
}
