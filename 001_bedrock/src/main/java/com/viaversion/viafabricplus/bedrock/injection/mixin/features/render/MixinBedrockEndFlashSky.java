/*
 * Cancels the sky renderer's end-flash draw at its head whenever the Bedrock dimension resolves to
 * the End. All parameters are ignored. The dimension is read on every call, so suppression stops
 * as soon as it no longer reports the End.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SkyRenderer;
import net.draberia.viabedrock.protocol.data.enums.Dimension;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The Java end-flash quad is suppressed while the Bedrock dimension is the End.
@Mixin(SkyRenderer.class)
public abstract class MixinBedrockEndFlashSky {
    @Inject(method = "renderEndFlash", at = @At("HEAD"), cancellable = true)
    private void noNativeFlashQuad(
        final RenderPass renderPass,
        final PoseStack poseStack,
        final float intensity,
        final float xAngle,
        final float yAngle,
        final CallbackInfo ci
    ) {
        // Uses the same dimension test as the End flash state mixin, so the quad is hidden in the
        // same cases in which that state runs its Bedrock schedule.
        if (BedrockLightmapExtractor.dimension(Minecraft.getInstance()) == Dimension.END) {
            ci.cancel();
        }
    }
}
