// Stand-in for the game's client class MobRenderer (plain).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class MobRenderer<T extends Mob, S extends EntityRenderState> extends EntityRenderer<T, S> {
}
