// Stand-in for the game's client class DynamicTexture (plain).
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
}
