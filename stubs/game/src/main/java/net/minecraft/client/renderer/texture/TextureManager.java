// Stand-in for the game's client class TextureManager (plain).
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
