// Stand-in for the game's client class TextureAtlas (plain).
package net.minecraft.client.renderer.texture;

public class TextureAtlas extends AbstractTexture {
}
