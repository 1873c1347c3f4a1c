// Stand-in for the game's client class CameraRenderState (plain).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
