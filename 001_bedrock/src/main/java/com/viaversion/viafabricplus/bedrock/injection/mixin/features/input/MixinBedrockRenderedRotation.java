/*
 * Before a camera aligns with its entity, passes the frame's partial tick to
 * BedrockRenderedRotation. This is done only for the game renderer's main camera.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.input.BedrockRenderedRotation;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinBedrockRenderedRotation {

    @Inject(method = "alignWithEntity", at = @At("HEAD"))
    private void recordRenderedRotation(final float partialTick, final CallbackInfo ci) {
        // The cast to Object allows an identity comparison with the main camera, so any other
        // Camera instance is ignored.
        if ((Object) this == Minecraft.getInstance().gameRenderer.mainCamera()) {
            BedrockRenderedRotation.frame(partialTick);
        }
    }

}
