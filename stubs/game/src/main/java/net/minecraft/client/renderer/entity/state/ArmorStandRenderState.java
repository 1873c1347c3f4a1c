// Stand-in for the game's client class ArmorStandRenderState (plain).
package net.minecraft.client.renderer.entity.state;

public class ArmorStandRenderState extends EntityRenderState {
}
