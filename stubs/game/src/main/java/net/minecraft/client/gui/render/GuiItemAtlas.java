// Stand-in for the game's client class GuiItemAtlas (plain).
package net.minecraft.client.gui.render;

public class GuiItemAtlas {
}
