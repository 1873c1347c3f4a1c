/*
 * Changes how ModelBlockRenderer draws quads that carry Bedrock face data. During tesselateBlock,
 * each quad's putQuadData call is skipped when the quad's culling rules find it hidden against its
 * neighbours. Inside putQuadData, the lighter's preparation is replaced by Bedrock terrain
 * lighting when the quad has lighting. Both hooks read only what the quad received from its face
 * at bake time, so a quad with neither value keeps the game's path unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomCulling;
import com.viaversion.viafabricplus.bedrock.block.BedrockTerrainLighting;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ModelBlockRenderer.class)
public abstract class MixinBedrockCustomFaces {

    /**
     * A quad baked from a face with Bedrock culling rules is drawn only while those rules leave it
     * visible against its neighbours.
     */
    @WrapWithCondition(method = "tesselateBlock", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/ModelBlockRenderer;putQuadData(Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/client/resources/model/geometry/BakedQuad;)V"))
    private boolean cullNativeFace(final ModelBlockRenderer renderer, final BlockAndTintGetter level, final BlockState state, final BlockPos pos,
                                   final VertexConsumer buffer, final BakedQuad quad) {
        // The cast through Object compiles only as an unchecked step; it holds at runtime because
        // MixinCuboidFace makes BakedQuad implement BedrockBlockFace.
        final List<CustomBlockCulling.Rule> rules = ((BedrockBlockFace) (Object) quad).viaFabricPlusBedrock$cullingRules();
        // Null rules mean the face had no Bedrock culling, so the quad is always drawn. Returning
        // false skips the whole putQuadData call, so a hidden quad gets neither lighting nor
        // vertices.
        return rules == null || BedrockCustomCulling.visible(level, pos, state, rules);
    }

    /**
     * A quad baked from a face with Bedrock lighting takes its corner light and shade from that
     * lighting instead of the game's.
     */
    @WrapOperation(method = "putQuadData", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/block/BlockModelLighter;prepareQuad(Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lnet/minecraft/client/resources/model/geometry/BakedQuad;)V"))
    private void lightNativeFace(final BlockModelLighter lighter, final BlockAndTintGetter level, final BlockState state, final BlockPos pos,
                                 final BakedQuad quad, final Operation<Void> original) {
        final CustomBlockLighting lighting = ((BedrockBlockFace) (Object) quad).viaFabricPlusBedrock$lighting();
        // Without Bedrock lighting the game's own prepareQuad runs with the same arguments.
        if (lighting == null) {
            original.call(lighter, level, state, pos, quad);
            return;
        }
        // Each corner's position is read one axis at a time from the quad, and the results land in
        // the lighter's own arrays. The original prepareQuad is not called on this path, so those
        // arrays hold only Bedrock values.
        BedrockTerrainLighting.prepare(level, state, pos, lighting, quad.direction(), null,
            (corner, axis) -> quad.position(corner).get(axis),
            (index, light, shade) -> {
                // Light and shade for one corner index go into the lighter's lightmap and
                // brightness arrays, the same ones the caller reads after preparation.
                lighter.lightmap()[index] = light;
                lighter.brightness()[index] = shade;
            });
    }
}
