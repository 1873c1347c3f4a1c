// Stand-in for the game's client class LevelRenderState (plain).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
