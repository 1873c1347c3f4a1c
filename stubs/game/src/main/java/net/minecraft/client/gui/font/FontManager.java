// Stand-in for the game's client class FontManager (plain).
package net.minecraft.client.gui.font;

public class FontManager {
}
