// Stand-in for the game library's UnbakedGlyph (plain, no GPU/window/sound).
package com.mojang.blaze3d.font;

public interface UnbakedGlyph {
}
