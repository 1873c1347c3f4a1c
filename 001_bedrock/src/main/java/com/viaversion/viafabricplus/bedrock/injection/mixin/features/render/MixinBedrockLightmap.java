package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapState;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapPipeline;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the Bedrock lightmap in place of the game's while the lightmap state carries Bedrock
 * parameters.
 */
@Mixin(Lightmap.class)
public abstract class MixinBedrockLightmap {
    @Shadow
    @Final
    private GpuTextureView textureView;

    /**
     * The game's draw is skipped for every Bedrock frame, so it never overwrites the Bedrock
     * lightmap; the Bedrock one is drawn only when the state asks for an update.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void nativeLightmap(final LightmapRenderState state, final CallbackInfo ci) {
        final BedrockLightmapParameters parameters = ((IBedrockLightmapState) state).viaFabricPlusBedrock$lightmap();
        if (parameters == null) {
            return;
        }
        if (state.needsUpdate) {
            BedrockLightmapPipeline.draw(this.textureView, parameters);
        }
        ci.cancel();
    }
}
