package com.viaversion.viafabricplus.bedrock.injection.mixin.features.camera;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.CameraType;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Every reader of the perspective sees the one the server's camera instruction or the death
/// camera shows; the player's own choice stays stored underneath.
@Mixin(Options.class)
public abstract class MixinBedrockCameraPerspective {

    @ModifyReturnValue(method = "getCameraType", at = @At("RETURN"))
    private CameraType nativePerspective(final CameraType local) {
        return BedrockCameraPosition.perspective(local);
    }
}
