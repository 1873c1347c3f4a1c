/*
 * Hands the renderer provider context to BedrockEntityRenderer each time the game builds its
 * entity renderers. The hook sits at the head of createEntityRenderers, so the context arrives
 * before the game builds its own renderer map.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockEntityRenderer;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Builds the native actor and player renderers whenever the game builds its entity renderers.
 */
@Mixin(EntityRenderers.class)
public abstract class MixinBedrockEntityRenderers {
    @Inject(method = "createEntityRenderers", at = @At("HEAD"))
    private static void viaFabricPlusBedrock$createNative(final EntityRendererProvider.Context context,
                                                          final CallbackInfoReturnable<Map<EntityType<?>, EntityRenderer<?, ?>>> cir) {
        // This runs on every call, so each rebuild hands over the context that rebuild uses.
        BedrockEntityRenderer.context(context);
    }
}
