/*
 * Replaces the corner brightness that Sodium computes for smooth-lit block faces with
 * BedrockTerrainLight's per-vertex result while Bedrock terrain light is active, and otherwise
 * lets the original calculation run. @Pseudo with remap = false lets the mixin name the Sodium
 * class by string.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockTerrainLight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.model.light.smooth.AoFaceData", remap = false)
public abstract class MixinSodiumTerrainVertexLight {
    @WrapOperation(
        method = "initLightData",
        at = @At(
            value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/model/light/smooth/AoFaceData;calculateCornerBrightness(IIIIZZZZ)I"
        )
    )
    private int nativeVertexLight(
        final int light0,
        final int light1,
        final int light2,
        final int light3,
        final boolean emissivity0,
        final boolean emissivity1,
        final boolean emissivity2,
        final boolean emissivity3,
        final Operation<Integer> original
    ) {
        // The inactive branch forwards all eight arguments in their original order, so the wrapped
        // call gives the same result as the unwrapped one.
        if (!BedrockTerrainLight.active()) {
            return original.call(light0, light1, light2, light3, emissivity0, emissivity1, emissivity2, emissivity3);
        }

        return BedrockTerrainLight.vertexLight(light0, light1, light2, light3, emissivity0, emissivity1, emissivity2, emissivity3);
    }
}
