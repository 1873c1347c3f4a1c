package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.Map;

/**
 * An entity render state carrying a sampled Bedrock pose, which the models of BedrockGeometry
 * apply in setupAnim.
 */
public interface BedrockAnimatedEntityState {
    Map<String, BedrockBoneAnimation.Transform> pose();

    BedrockActorAnimation.Visibility visibility();
}
