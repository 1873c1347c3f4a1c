// Stand-in for the game's client class EntityRenderState (plain).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
