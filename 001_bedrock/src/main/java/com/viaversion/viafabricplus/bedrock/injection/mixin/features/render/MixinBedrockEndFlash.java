/*
 * Replaces the End flash state's tick and intensity query with a Bedrock schedule while the
 * Bedrock dimension is the End. Each tick first decides the mode. In the End it lazily creates one
 * schedule fed by this instance's random source, advances it, and writes the resulting intensity
 * into the shadowed fields. That intensity depends on whether a live ender dragon is loaded.
 * Outside the End the schedule is dropped and vanilla ticking runs. The cached mode flag also
 * governs getIntensity and the schedule exposed through the accessor interface.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockEndFlash;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockEndFlash;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.draberia.viabedrock.protocol.data.enums.Dimension;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EndFlashState.class)
public abstract class MixinBedrockEndFlash implements IBedrockEndFlash {

    @Shadow
    private float intensity;

    @Shadow
    private float oldIntensity;

    @Unique
    private final RandomSource viaFabricPlusBedrock$random = RandomSource.create();
    @Unique
    private BedrockEndFlash viaFabricPlusBedrock$schedule;
    @Unique
    private boolean viaFabricPlusBedrock$native;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void nativeSchedule(final long clockTime, final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        viaFabricPlusBedrock$native = BedrockLightmapExtractor.dimension(minecraft) == Dimension.END;
        if (!viaFabricPlusBedrock$native) {
            viaFabricPlusBedrock$schedule = null;
            return;
        }
        if (viaFabricPlusBedrock$schedule == null) {
            viaFabricPlusBedrock$schedule = new BedrockEndFlash(viaFabricPlusBedrock$random::nextFloat);
        }
        viaFabricPlusBedrock$schedule.tick();
        // oldIntensity is still shifted, even though currentIntensity ignores it and returns
        // intensity directly.
        oldIntensity = intensity;
        intensity = viaFabricPlusBedrock$schedule.intensity(viaFabricPlusBedrock$dragon(minecraft));
        ci.cancel();
    }

    @Inject(method = "getIntensity", at = @At("HEAD"), cancellable = true)
    private void currentIntensity(final float partialTicks, final CallbackInfoReturnable<Float> cir) {
        if (viaFabricPlusBedrock$native) {
            // No blending with oldIntensity here; partialTicks is ignored in native mode.
            cir.setReturnValue(intensity);
        }
    }

    @Override
    public BedrockEndFlash viaFabricPlusBedrock$nativeSchedule() {
        return viaFabricPlusBedrock$native ? viaFabricPlusBedrock$schedule : null;
    }

    @Unique
    private static boolean viaFabricPlusBedrock$dragon(final Minecraft minecraft) {
        if (minecraft.level == null) {
            return false;
        }
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof EnderDragon && !entity.isRemoved()) {
                return true;
            }
        }
        return false;
    }
}
