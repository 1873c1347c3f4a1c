// Stand-in for the game's client class HangingSignRenderState (plain).
package net.minecraft.client.renderer.blockentity.state;

public class HangingSignRenderState extends SignRenderState {
}
