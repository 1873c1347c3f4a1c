// Stand-in for the game's client class OverlayTexture (plain).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
