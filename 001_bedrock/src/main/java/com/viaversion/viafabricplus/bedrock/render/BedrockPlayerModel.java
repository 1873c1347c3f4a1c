package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Matrix4f;

/**
 * A player model built from Bedrock geometry. A state carrying a Bedrock pose is posed natively,
 * any other state the vanilla way.
 */
final class BedrockPlayerModel extends PlayerModel {
    private final BedrockAnimatedModel animated;
    /** The deformations of the last native pose; null after a vanilla pose. */
    private Map<String, Matrix4f> deformations;

    BedrockPlayerModel(final ModelPart root, final boolean slim, final BedrockAnimatedModel animated) {
        super(root, slim);
        this.animated = animated;
    }

    @Override
    public void setupAnim(final AvatarRenderState state) {
        if (state instanceof BedrockPlayerAnimationState nativeState && !nativeState.bedrockAnimationPose().isEmpty()) {
            this.animated.pose(nativeState.bedrockAnimationPose());
            this.animated.visibility(nativeState.bedrockBodyVisibility());
            this.deformations = this.animated.deformations();
        } else {
            super.setupAnim(state);
            this.deformations = null;
        }
    }

    /** Shows only the bones the visibility allows, over whatever the pose chose. */
    void visibility(final BedrockActorAnimation.Visibility visibility) {
        this.animated.visibility(visibility);
    }

    Map<String, Matrix4f> boneMatrices() {
        return this.animated.boneMatrices();
    }

    Map<String, Matrix4f> animatedDeformations() {
        return this.deformations;
    }
}
