// Stand-in for the game's client class MovingBlockRenderState (plain).
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
