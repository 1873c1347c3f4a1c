package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;

import org.jetbrains.annotations.Nullable;

/**
 * The Bedrock lightmap parameters extracted with a lightmap state, or null when the frame uses
 * the Java lightmap.
 */
public interface IBedrockLightmapState {
    void viaFabricPlusBedrock$lightmap(@Nullable BedrockLightmapParameters parameters);

    @Nullable
    BedrockLightmapParameters viaFabricPlusBedrock$lightmap();
}
