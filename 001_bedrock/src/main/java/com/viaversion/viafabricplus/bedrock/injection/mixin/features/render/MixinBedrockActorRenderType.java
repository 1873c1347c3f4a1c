package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Keeps the Bedrock actor inputs of a render type made by BedrockActorRenderTypes.
 */
@Mixin(RenderType.class)
public abstract class MixinBedrockActorRenderType implements IBedrockActorRenderType {
    @Unique private float bedrock$lightColorMultiplier = 1.0F;
    @Unique private BedrockActorUvTransform bedrock$uvTransform = BedrockActorUvTransform.IDENTITY;
    @Unique private BedrockActorGlint bedrock$glint;
    @Unique private BedrockActorPattern bedrock$pattern;
    @Unique private BedrockActorTint bedrock$tint;

    @Override
    public void bedrock$lightColorMultiplier(final float multiplier) {
        this.bedrock$lightColorMultiplier = multiplier;
    }

    @Override
    public void bedrock$uvTransform(final BedrockActorUvTransform uv) {
        this.bedrock$uvTransform = uv;
    }

    @Override
    public void bedrock$glint(final BedrockActorGlint glint) {
        this.bedrock$glint = glint;
    }

    @Override
    public void bedrock$pattern(final BedrockActorPattern pattern) {
        this.bedrock$pattern = pattern;
    }

    @Override
    public void bedrock$tint(final BedrockActorTint tint) {
        this.bedrock$tint = tint;
    }
}
