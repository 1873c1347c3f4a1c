package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives each frame's fog the connection's Bedrock fog: its colour once the game has computed its
 * own, then its ranges once the game's fog environment has filled the fog data. The colour comes
 * first in the game's fog setup, so the ranges read the frame it computed.
 */
@Mixin(FogRenderer.class)
public abstract class MixinBedrockFog {

    @Inject(method = "computeFogColor", at = @At("TAIL"))
    private void nativeColor(final Camera camera, final float partialTicks, final ClientLevel level, final int viewDistance,
                             final float darkenWorldAmount, final Vector4f result, final CallbackInfo ci) {
        // Null means no Bedrock fog this frame, and the game's colour stays.
        final Vector3f color = BedrockFog.frameColor(camera, level, viewDistance);
        if (color != null) result.set(color.x, color.y, color.z, result.w);
    }

    @Inject(method = "setupFog", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/fog/FogRenderer;updateBuffer"))
    private void nativeDistance(final CallbackInfoReturnable<Vector4f> cir, @Local(argsOnly = true) final Camera camera,
                                @Local(argsOnly = true) final ClientLevel level, @Local(argsOnly = true) final int renderDistance,
                                @Local final FogData fog) {
        // The render distance in blocks, as the sky fog is bounded by it.
        BedrockFog.applyDistance(fog, camera, level, renderDistance * 16F);
    }
}
