// Stand-in for the game's client class LightmapRenderState (plain).
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
}
