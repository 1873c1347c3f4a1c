/*
 * Lets BedrockEntityRenderer replace the renderer the dispatcher picks, both by entity and by
 * render state. Each hook runs after the game's lookup and passes the game's choice along. It
 * swaps the return value only when a different renderer comes back, so the game's choice stands
 * whenever BedrockEntityRenderer hands it back.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands Bedrock actors and players with installed Bedrock skins to their native renderers, both
 * when their state is extracted and when it is submitted.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinBedrockEntityRenderDispatcher {
    @Inject(method = "getRenderer(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/client/renderer/entity/EntityRenderer;", at = @At("RETURN"), cancellable = true)
    private <T extends Entity> void viaFabricPlusBedrock$nativeEntity(final T entity, final CallbackInfoReturnable<EntityRenderer<? super T, ?>> cir) {
        final EntityRenderer<?, ?> chosen = BedrockEntityRenderer.renderer(entity, cir.getReturnValue());
        // The identity comparison leaves the return value alone when nothing changed. The cast
        // exists only to satisfy the callback's generic type.
        if (chosen != cir.getReturnValue()) cir.setReturnValue(cast(chosen));
    }

    @Inject(method = "getRenderer(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)Lnet/minecraft/client/renderer/entity/EntityRenderer;", at = @At("RETURN"), cancellable = true)
    private <S extends EntityRenderState> void viaFabricPlusBedrock$nativeState(final S state, final CallbackInfoReturnable<EntityRenderer<?, ? super S>> cir) {
        final EntityRenderer<?, ?> chosen = BedrockEntityRenderer.renderer(state, cir.getReturnValue());
        if (chosen != cir.getReturnValue()) cir.setReturnValue(cast(chosen));
    }

    /**
     * An unchecked cast to whatever renderer type the callback expects, with no check of the real
     * type. BedrockEntityRenderer must therefore return a renderer that fits the given entity or
     * state.
     */
    @Unique
    @SuppressWarnings("unchecked")
    private static <R> R cast(final EntityRenderer<?, ?> renderer) {
        return (R) renderer;
    }
}
