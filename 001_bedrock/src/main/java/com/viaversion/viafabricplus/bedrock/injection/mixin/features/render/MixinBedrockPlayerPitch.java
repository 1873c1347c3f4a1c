/*
 * Captures the entity's pitch at the start of each interpolation step, before the step changes it,
 * and exposes that value through the pitch interface. A reader can therefore get the pitch from
 * before the most recent step.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerPitch;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the entity's pitch as each interpolation step begins.
 */
@Mixin(InterpolationHandler.class)
public abstract class MixinBedrockPlayerPitch implements BedrockPlayerPitch {
    @Shadow
    @Final
    private Entity entity;

    /**
     * Zero until the first interpolate call.
     */
    @Unique
    private float viaFabricPlusBedrock$previousPitch;

    @Inject(method = "interpolate", at = @At("HEAD"))
    private void viaFabricPlusBedrock$rememberPitch(final CallbackInfo ci) {
        // This must run at HEAD: read after the step, it would already hold the new pitch.
        this.viaFabricPlusBedrock$previousPitch = this.entity.getXRot();
    }

    @Override
    public float previousPitch() {
        return this.viaFabricPlusBedrock$previousPitch;
    }
}
