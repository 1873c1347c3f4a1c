/*
 * Rewrites the packed light value that Sodium's compact chunk vertex format encodes, so terrain
 * uses Bedrock-style light sampling while that mode is active.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.sodium;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockTerrainLight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex", remap = false)
public abstract class MixinSodiumTerrainLightCoords {
    @ModifyVariable(method = "encodeLight(I)I", at = @At("HEAD"), argsOnly = true)
    private static int nativeSampleCoords(final int lightCoords) {
        // When Bedrock terrain light is inactive, the argument passes through unchanged and Sodium
        // encodes its own value.
        return BedrockTerrainLight.active() ? BedrockTerrainLight.sampleCoords(lightCoords) : lightCoords;
    }
}
