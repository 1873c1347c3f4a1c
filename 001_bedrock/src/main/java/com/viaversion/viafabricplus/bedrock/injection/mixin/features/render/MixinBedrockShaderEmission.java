/*
 * Wraps the two model submission entry points of the submit collection. For each call, the render
 * type is turned into a list of passes, and the original submission runs once per pass with that
 * pass's type and every other argument unchanged. One pass gives the same result as the plain
 * call; two passes submit the same geometry twice.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderEmission;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Submits each Bedrock actor render type as the passes BedrockShaderEmission gives it: the type
 * itself, or under a shader pack its lit body and then its additive emission.
 */
@Mixin(SubmitNodeCollection.class)
public abstract class MixinBedrockShaderEmission {

    @WrapMethod(method = "submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIILnet/minecraft/client/renderer/texture/TextureAtlasSprite;I)V")
    private void emissionPasses(final Model<?> model, final Object state, final PoseStack poses, final RenderType type, final int light,
                                final int overlay, final int color, final TextureAtlasSprite sprite, final int outlineColor,
                                final Operation<Void> original) {
        // An empty pass list would submit nothing, since the original call runs only inside the
        // loop.
        for (final BedrockShaderEmission.Pass pass : BedrockShaderEmission.passes(type)) {
            // Pose, light, overlay, colour, sprite and outline are reused for each pass. Only the
            // type changes, so the passes draw identical geometry in the order the list gives.
            original.call(model, state, poses, pass.type(), light, overlay, color, sprite, outlineColor);
        }
    }

    @WrapMethod(method = "submitModelPart")
    private void emissionPartPasses(final ModelPart part, final PoseStack poses, final RenderType type, final int light, final int overlay,
                                    final TextureAtlasSprite sprite, final Operation<Void> original) {
        for (final BedrockShaderEmission.Pass pass : BedrockShaderEmission.passes(type)) {
            // The same per-pass loop for a single model part, which takes no model, state, colour
            // or outline arguments.
            original.call(part, poses, pass.type(), light, overlay, sprite);
        }
    }
}
