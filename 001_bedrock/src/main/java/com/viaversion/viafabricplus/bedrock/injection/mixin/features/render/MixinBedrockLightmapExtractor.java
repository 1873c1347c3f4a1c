/*
 * After vanilla extracts the lightmap render state, computes Bedrock lightmap parameters for the
 * partial tick and attaches them to the state through its accessor interface. The previous
 * parameters are kept on the extractor. Any change between extractions, including a switch to or
 * from null, marks the lightmap for upload. While Bedrock terrain light is active, every
 * extraction also flags all level sections as changed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapState;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockTerrainLight;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightmapRenderStateExtractor.class)
public abstract class MixinBedrockLightmapExtractor {
    @Shadow
    @Final
    private Minecraft minecraft;

    /**
     * Starts null, so a first extraction that also yields null does not force an upload on its
     * own.
     */
    @Unique
    private BedrockLightmapParameters viaFabricPlusBedrock$lastParameters;

    @Inject(method = "extract", at = @At("TAIL"))
    private void extractNative(final LightmapRenderState state, final float partialTick, final CallbackInfo ci) {
        final BedrockLightmapParameters parameters = BedrockLightmapExtractor.extract(minecraft, partialTick);
        // Force a lightmap upload whenever the Bedrock parameters change.
        state.needsUpdate |= !Objects.equals(parameters, viaFabricPlusBedrock$lastParameters);
        // Stored only after the comparison, so the next extraction compares against this one's
        // value.
        viaFabricPlusBedrock$lastParameters = parameters;
        ((IBedrockLightmapState) state).viaFabricPlusBedrock$lightmap(parameters);
        // Runs on every extraction while terrain light is active and a level is loaded, not only
        // when the parameters change.
        if (BedrockTerrainLight.active(parameters != null) && minecraft.level != null) {
            // Block light is baked into compiled sections, so they are rebuilt while Bedrock terrain light is active.
            minecraft.levelExtractor.allChanged();
        }
    }
}
