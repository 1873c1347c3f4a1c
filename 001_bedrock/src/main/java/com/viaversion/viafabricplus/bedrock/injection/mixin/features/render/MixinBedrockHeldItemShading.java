package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockHeldItemShading;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Submits a held item's layer with the Bedrock actor type in its place while a Bedrock dimension is
 * active, and a layer on the glint sheet with the Bedrock glint placed on its item's sprite; every
 * other item keeps its own type.
 */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class MixinBedrockHeldItemShading {

    @ModifyArg(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitItem"), index = 6)
    private RenderType nativeShading(final PoseStack poses, final ItemDisplayContext context, final int light, final int overlay,
                                     final int outlineColor, final ItemQuads quads, final RenderType type) {
        final RenderType shaded = BedrockHeldItemShading.renderType(type, context);
        return quads.all().isEmpty() ? shaded : BedrockHeldItemShading.glintRenderType(shaded, context, quads.all().getFirst().materialInfo().sprite());
    }
}
