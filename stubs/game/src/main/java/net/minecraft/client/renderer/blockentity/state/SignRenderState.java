// Stand-in for the game's client class SignRenderState (plain).
package net.minecraft.client.renderer.blockentity.state;

public class SignRenderState {
}
