// Stand-in for the game's client class AvatarRenderState (plain).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends EntityRenderState {
}
