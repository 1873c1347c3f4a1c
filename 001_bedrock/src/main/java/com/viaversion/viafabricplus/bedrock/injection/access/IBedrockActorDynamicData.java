package com.viaversion.viafabricplus.bedrock.injection.access;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;

/**
 * Writes Bedrock actor uniform blocks into the frame's dynamic GPU data and gives their slices.
 */
public interface IBedrockActorDynamicData {
    GpuBufferSlice bedrock$writePattern(BedrockActorPattern pattern);

    GpuBufferSlice bedrock$writeTint(BedrockActorTint tint);

    GpuBufferSlice bedrock$writeGlint(BedrockActorGlint glint);
}
