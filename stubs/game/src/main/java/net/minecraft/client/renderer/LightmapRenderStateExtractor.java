// Stand-in for the game's client class LightmapRenderStateExtractor (plain).
package net.minecraft.client.renderer;

public class LightmapRenderStateExtractor {
}
