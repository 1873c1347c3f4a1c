// Stand-in for the game's client class GlyphRenderTypes (plain).
package net.minecraft.client.gui.font;

public class GlyphRenderTypes {
}
