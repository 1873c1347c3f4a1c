// Stand-in for the game's client class BitmapProvider (plain).
package net.minecraft.client.gui.font.providers;

public class BitmapProvider {
}
