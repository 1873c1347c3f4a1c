/*
 * Wraps LevelRenderer's entity submission so BedrockEntityRenderer samples every entity render
 * state, together with the camera state, in one pass before any entity is submitted.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockEntityRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;

/*
 * Sample all entity render states together before entities are submitted, and clear the samples afterwards.
 */
@Mixin(LevelRenderer.class)
public abstract class MixinBedrockActorSamples {

    @WrapMethod(method = "submitEntities")
    private void sampleActorsTogether(
            final PoseStack poses,
            final LevelRenderState state,
            final SubmitNodeCollector nodes,
            final Operation<Void> original
    ) {
        BedrockEntityRenderer.sampleTogether(state.entityRenderStates, state.cameraRenderState);
        // The finally block clears the samples even if submission throws, so this frame's samples
        // are not left on the render states.
        try {
            original.call(poses, state, nodes);
        } finally {
            BedrockEntityRenderer.clearSamples(state.entityRenderStates);
        }
    }

}
