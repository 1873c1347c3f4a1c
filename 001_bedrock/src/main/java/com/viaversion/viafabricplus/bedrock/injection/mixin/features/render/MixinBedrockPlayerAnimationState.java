/*
 * Stores a pose and a body visibility on the avatar render state. Both are written together in one
 * call and read separately later.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState;

import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the Bedrock pose sampled for an avatar with its render state.
 */
@Mixin(AvatarRenderState.class)
public abstract class MixinBedrockPlayerAnimationState implements BedrockPlayerAnimationState {
    /**
     * An empty map by default, so a read before any pose is set finds no bone entries.
     */
    @Unique
    private Map<String, BedrockBoneAnimation.Transform> viaFabricPlusBedrock$pose = Map.of();
    /**
     * UNSPECIFIED until a visibility is set.
     */
    @Unique
    private BedrockActorAnimation.Visibility viaFabricPlusBedrock$visibility = BedrockActorAnimation.Visibility.UNSPECIFIED;

    @Override
    public Map<String, BedrockBoneAnimation.Transform> bedrockAnimationPose() {
        return this.viaFabricPlusBedrock$pose;
    }

    @Override
    public BedrockActorAnimation.Visibility bedrockBodyVisibility() {
        return this.viaFabricPlusBedrock$visibility;
    }

    @Override
    public void bedrockAnimation(final Map<String, BedrockBoneAnimation.Transform> pose, final BedrockActorAnimation.Visibility visibility) {
        // Both fields are replaced together. The map is stored as given, not copied.
        this.viaFabricPlusBedrock$pose = pose;
        this.viaFabricPlusBedrock$visibility = visibility;
    }
}
