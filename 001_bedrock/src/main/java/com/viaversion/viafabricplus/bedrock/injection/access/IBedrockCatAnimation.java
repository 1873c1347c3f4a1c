package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCatAnimation;

/**
 * The Bedrock animation state a cat keeps for its native renderer.
 */
public interface IBedrockCatAnimation {
    BedrockCatAnimation bedrock$catAnimation();
}
