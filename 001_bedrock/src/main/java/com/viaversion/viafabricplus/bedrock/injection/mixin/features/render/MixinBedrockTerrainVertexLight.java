/*
 * Routes each per-vertex smooth light blend in quad ambient occlusion through a runtime switch.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockTerrainLight;

import net.minecraft.client.renderer.block.BlockModelLighter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Replaces the vanilla smooth light blend of each face vertex with
/// [BedrockTerrainLight]'s vertex light while Bedrock terrain lighting is active.
@Mixin(BlockModelLighter.class)
public abstract class MixinBedrockTerrainVertexLight {

    /**
     * The four packed light values are handed unchanged to whichever blend is chosen.
     */
    @WrapOperation(method = "prepareQuadAmbientOcclusion", at = @At(
            value = "INVOKE", target = "Lnet/minecraft/util/LightCoordsUtil;smoothBlend(IIII)I"))
    private int nativeVertexLight(final int first, final int second, final int corner, final int center, final Operation<Integer> original) {
        // BedrockTerrainLight.active() is checked on every call, so toggling it needs no chunk
        // rebuild logic here.
        return !BedrockTerrainLight.active()
                ? original.call(first, second, corner, center)
                : BedrockTerrainLight.vertexLight(first, second, corner, center);
    }
}
