// Stand-in for the game's client class PlayerRenderState (plain).
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
}
