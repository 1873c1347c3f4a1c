// Stand-in for the game's client class MapRenderState (plain).
package net.minecraft.client.renderer.state;

public class MapRenderState {
}
