// Stand-in for the game's client class TextureAtlasSprite (plain).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
