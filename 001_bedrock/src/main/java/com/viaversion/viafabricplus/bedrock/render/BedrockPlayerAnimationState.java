package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.Map;

/**
 * The Bedrock pose sampled for an avatar render state: empty and UNSPECIFIED when none was.
 */
public interface BedrockPlayerAnimationState {
    Map<String, BedrockBoneAnimation.Transform> bedrockAnimationPose();

    BedrockActorAnimation.Visibility bedrockBodyVisibility();

    void bedrockAnimation(Map<String, BedrockBoneAnimation.Transform> pose, BedrockActorAnimation.Visibility visibility);
}
