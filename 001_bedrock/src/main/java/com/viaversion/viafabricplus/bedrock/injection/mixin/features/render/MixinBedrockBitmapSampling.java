/*
 * Makes GUI glyphs sample their texture linearly when BedrockBitmapPipeline reports the glyph's
 * pipeline as smoothed. It does this by rewriting the FilterMode argument of the clamp-to-edge
 * sampler lookup in textureSetup.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.viaversion.viafabricplus.bedrock.render.font.BedrockBitmapPipeline;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.state.gui.GlyphRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * GUI glyphs drawn with a smoothed bitmap pipeline sample their page linearly; every other glyph
 * keeps the game's point sampling.
 */
@Mixin(GlyphRenderState.class)
public abstract class MixinBedrockBitmapSampling {
    /**
     * The glyph's renderable supplies the GUI pipeline that is checked below.
     */
    @Shadow
    @Final
    private TextRenderable renderable;

    @ModifyArg(
        method = "textureSetup",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/SamplerCache;getClampToEdge(Lcom/mojang/renderpearl/api/textures/FilterMode;)Lcom/mojang/renderpearl/api/textures/GpuSampler;")
    )
    private FilterMode smoothedGlyphs(final FilterMode filter) {
        // For any pipeline not reported as smoothed, the game's filter passes through unchanged.
        return BedrockBitmapPipeline.isSmoothed(this.renderable.guiPipeline()) ? FilterMode.LINEAR : filter;
    }
}
