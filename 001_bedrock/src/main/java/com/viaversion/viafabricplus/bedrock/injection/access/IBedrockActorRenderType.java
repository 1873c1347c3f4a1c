package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;

/**
 * The Bedrock actor inputs a render type carries beside its setup; null leaves an input out.
 */
public interface IBedrockActorRenderType {
    void bedrock$lightColorMultiplier(float multiplier);

    void bedrock$uvTransform(BedrockActorUvTransform uv);

    void bedrock$glint(BedrockActorGlint glint);

    void bedrock$pattern(BedrockActorPattern pattern);

    void bedrock$tint(BedrockActorTint tint);
}
