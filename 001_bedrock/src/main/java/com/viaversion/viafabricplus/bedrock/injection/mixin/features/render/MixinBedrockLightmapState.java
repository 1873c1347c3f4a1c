/*
 * Holds the frame's Bedrock lightmap parameters for the lightmap render hook. A non-null value
 * makes that hook draw the Bedrock lightmap and skip the game's. Null leaves the game's draw
 * untouched.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapState;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;

import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the Bedrock lightmap parameters of a frame with its lightmap state.
 */
@Mixin(LightmapRenderState.class)
public abstract class MixinBedrockLightmapState implements IBedrockLightmapState {
    /**
     * Starts as null, which means no Bedrock parameters. Nothing in this class resets it, so a
     * value stays until it is set again.
     */
    @Unique private BedrockLightmapParameters viaFabricPlusBedrock$lightmap;

    @Override
    public void viaFabricPlusBedrock$lightmap(final BedrockLightmapParameters parameters) {
        this.viaFabricPlusBedrock$lightmap = parameters;
    }

    @Override
    public BedrockLightmapParameters viaFabricPlusBedrock$lightmap() {
        return this.viaFabricPlusBedrock$lightmap;
    }
}
