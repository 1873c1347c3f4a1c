// Stand-in for the game's client class TextRenderable (plain).
package net.minecraft.client.gui.font;

public interface TextRenderable {
}
