// Stand-in for the game's client class MobRenderer (plain).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, S extends LivingEntityRenderState, M extends Model<? super S>> extends LivingEntityRenderer<T, S, M> {
    protected MobRenderer(final EntityRendererProvider.Context context, final M model, final float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /**
     * Shows any custom name the parent allows; the game also requires the mob to always show its
     * name or be under the crosshair.
     */
    @Override
    protected boolean shouldShowName(final T entity, final double distanceToCameraSq) {
        return super.shouldShowName(entity, distanceToCameraSq) && entity.hasCustomName();
    }
}
