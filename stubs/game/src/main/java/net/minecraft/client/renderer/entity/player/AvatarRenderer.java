// Stand-in for the game's client class AvatarRenderer (plain).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;

public class AvatarRenderer<A extends Entity> extends EntityRenderer<A, AvatarRenderState> {
}
