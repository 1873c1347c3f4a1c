/*
 * Hands a cuboid face's Bedrock culling rules and lighting on to the quad that FaceBakery bakes
 * from it. The renderer hooks can then read both values from the quad alone.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FaceBakery.class)
public abstract class MixinBedrockFaceBake {

    /**
     * The baked quad takes over the culling rules and lighting its face was read with.
     */
    @Inject(method = "bakeQuad", at = @At("RETURN"))
    private static void keepNativeFace(final Vector3fc from, final Vector3fc to, final CuboidFace face, final TextureAtlasSprite sprite, final Direction facing,
                                       final boolean shade, final int lightEmission, final CallbackInfoReturnable<BakedQuad> cir) {
        // Both casts depend on MixinCuboidFace adding BedrockBlockFace to CuboidFace and
        // BakedQuad.
        final BedrockBlockFace source = (BedrockBlockFace) face;
        final BedrockBlockFace quad = (BedrockBlockFace) (Object) cir.getReturnValue();
        // The values pass straight through. A null on the face stays null on the quad, which the
        // renderer treats as having no Bedrock data.
        quad.viaFabricPlusBedrock$cullingRules(source.viaFabricPlusBedrock$cullingRules());
        quad.viaFabricPlusBedrock$lighting(source.viaFabricPlusBedrock$lighting());
    }
}
