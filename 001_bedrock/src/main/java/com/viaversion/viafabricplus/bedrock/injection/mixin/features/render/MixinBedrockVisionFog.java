/*
 * Adjusts fog colour computation on Bedrock connections. Three wrappers share a per-call value
 * through the blindnessVisibility share. The first sets it only for blindness with night vision,
 * no darkness, no fluid in the camera, in the Overworld. The other two scale night vision and
 * floor a normalization value only while it is set. A tail hook brightens lava fog for night
 * vision under its own conditions.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapMath;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.fog.environment.BlindnessFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.draberia.viabedrock.protocol.data.enums.Dimension;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public abstract class MixinBedrockVisionFog {

    /**
     * Leaves the darkness value unchanged; it only records how much blindness remains visible for
     * the later wrappers.
     */
    @WrapOperation(method = "computeFogColor", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;getModifiedDarkness(Lnet/minecraft/world/entity/LivingEntity;FF)F"
    ))
    private float captureBlindnessVisibility(final FogEnvironment environment, final LivingEntity target, final float transitionDuration,
                                             final float partialTicks, final Operation<Float> original,
                                             @Local(argsOnly = true) final Camera camera,
                                             @Share("blindnessVisibility") final LocalRef<Float> visibility) {
        final float darkness = original.call(environment, target, transitionDuration, partialTicks);
        if (environment instanceof BlindnessFogEnvironment
                && target.hasEffect(MobEffects.NIGHT_VISION)
                && !target.hasEffect(MobEffects.DARKNESS)
                && camera.getFluidInCamera() == FogType.NONE
                && BedrockLightmapExtractor.dimension(Minecraft.getInstance()) == Dimension.OVERWORLD) {
            // Example: darkness 0.4 gives remaining 0.6 and a stored visibility of 0.36; squaring
            // makes the effect fall faster than linear.
            final float remainingBlindness = 1F - darkness;
            visibility.set(remainingBlindness * remainingBlindness);
        }
        return darkness;
    }

    /**
     * While visibility is unset the vanilla night vision scale passes through; when set it is
     * multiplied, e.g. scale 0.8 with 0.36 gives 0.288.
     */
    @WrapOperation(method = "computeFogColor", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;nightVisionScale(Lnet/minecraft/world/entity/LivingEntity;F)F"
    ))
    private float fadeNightVision(final LivingEntity target, final float partialTicks, final Operation<Float> original,
                                  @Share("blindnessVisibility") final LocalRef<Float> visibility) {
        final float scale = original.call(target, partialTicks);
        return visibility.get() == null ? scale : scale * visibility.get();
    }

    /**
     * ordinal = 1 targets the second Math.max(float, float) call in computeFogColor.
     */
    @WrapOperation(method = "computeFogColor", at = @At(
            value = "INVOKE",
            target = "Ljava/lang/Math;max(FF)F",
            ordinal = 1
    ))
    private float boundBlindnessNormalization(final float red, final float blueAndGreen, final Operation<Float> original,
                                              @Share("blindnessVisibility") final LocalRef<Float> visibility) {
        final float normalization = original.call(red, blueAndGreen);
        // With visibility set the result is at least 1/255, about 0.0039, so a 0 becomes 0.0039
        // while 0.5 stays 0.5.
        return visibility.get() == null ? normalization : Math.max(normalization, 1F / 255F);
    }

    /**
     * Runs after vanilla has written the fog colour into result, which lavaNightVision then edits
     * in place.
     */
    @Inject(method = "computeFogColor", at = @At("TAIL"))
    private void brightenLavaFog(final Camera camera, final float partialTicks, final ClientLevel level, final int viewDistance,
                                 final float darkenWorldAmount, final Vector4f result, final CallbackInfo ci) {
        // Requires the camera in lava, a known dimension from BedrockLightmapExtractor, and a
        // living camera entity with night vision.
        if (camera.getFluidInCamera() != FogType.LAVA || BedrockLightmapExtractor.dimension(Minecraft.getInstance()) == null
                || !(camera.entity() instanceof LivingEntity living) || !living.hasEffect(MobEffects.NIGHT_VISION)) {
            return;
        }

        // Keep vanilla's colour unless darkness applies or a colour channel dropped to zero.
        if (!living.hasEffect(MobEffects.DARKNESS) && (result.x != 0F && result.y != 0F && result.z != 0F)) {
            return;
        }

        // Uses the same partial-tick night vision scale as vanilla, so the lava tint fades with
        // the effect.
        BedrockLightmapMath.lavaNightVision(result, GameRenderer.nightVisionScale(living, partialTicks));
    }

}
