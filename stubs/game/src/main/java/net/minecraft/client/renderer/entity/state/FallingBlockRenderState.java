// Stand-in for the game's client class FallingBlockRenderState (plain).
package net.minecraft.client.renderer.entity.state;

public class FallingBlockRenderState extends EntityRenderState {
}
