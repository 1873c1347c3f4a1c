// Stand-in for the game's client class PalettedTextureManager (plain).
package net.minecraft.client.renderer.texture;

public class PalettedTextureManager {
}
