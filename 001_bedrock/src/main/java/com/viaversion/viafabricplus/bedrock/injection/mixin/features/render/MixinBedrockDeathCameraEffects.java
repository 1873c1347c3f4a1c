/*
 * Hooks the game renderer's hurt-bob step through two separate gates. A head cancel skips the
 * whole step while Bedrock's default death camera is active. A condition wrapper on the step's
 * first pose rotation drops only that rotation on Bedrock connections. When the cancel fires, the
 * wrapper is never reached.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While Bedrock's default death camera is active, Java's camera-only hurt effects are skipped so the death pose has
// one renderer. On Bedrock connections Java's death roll is never applied.
@Mixin(GameRenderer.class)
public abstract class MixinBedrockDeathCameraEffects {
    /**
     * Cancelling at the head skips every rotation in the step, not just the death roll.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
    private void retainNativeDeathOrientation(final CameraRenderState camera, final PoseStack poses, final CallbackInfo ci) {
        if (BedrockCameraPosition.defaultDeathActive()) {
            ci.cancel();
        }
    }

    /**
     * With require and allow both at 1, Mixin fails unless exactly one matching rotation call is
     * found, so a changed target surfaces at load time.
     */
    @WrapWithCondition(
        method = "bobHurt",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;rotateDegrees(Lcom/mojang/math/Axis;F)V", ordinal = 0),
        require = 1,
        allow = 1
    )
    private boolean skipJavaDeathRoll(final PoseStack poses, final Axis axis, final float degrees) {
        return !BedrockInputPermissions.isBedrockConnection();
    }
}
