// Stand-in for the game's client class BakedGlyph (plain).
package net.minecraft.client.gui.font.glyphs;

public interface BakedGlyph {
}
