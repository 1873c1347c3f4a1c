// Stand-in for the game's client class BakedSheetGlyph (plain).
package net.minecraft.client.gui.font.glyphs;

public class BakedSheetGlyph {
}
