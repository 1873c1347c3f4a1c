/*
 * Cancels vanilla's underwater screen overlay whenever BedrockFog reports native water fog for the
 * main camera.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public abstract class MixinBedrockUnderwaterOverlay {

    /**
     * require = 1 makes loading fail if submitWater is not found, rather than silently keeping the
     * overlay.
     */
    @Inject(method = "submitWater", at = @At("HEAD"), cancellable = true, require = 1)
    private static void hideUnderNativeWaterFog(PlayerRenderState.WaterOverlay overlay, PoseStack pose, SubmitNodeCollector submit, CallbackInfo ci) {
        // Queried on every overlay submission, so the overlay returns as soon as native water fog
        // stops applying.
        if (BedrockFog.nativeWater(Minecraft.getInstance().gameRenderer.mainCamera())) {
            ci.cancel();
        }
    }
}
