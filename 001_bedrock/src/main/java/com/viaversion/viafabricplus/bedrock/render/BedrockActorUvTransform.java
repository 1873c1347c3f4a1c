package com.viaversion.viafabricplus.bedrock.render;

/**
 * A texture coordinate transform of an actor surface: each coordinate becomes u * scale + offset.
 */
public record BedrockActorUvTransform(float offsetX, float offsetY, float scaleX, float scaleY) {
    public static final BedrockActorUvTransform IDENTITY = new BedrockActorUvTransform(0.0F, 0.0F, 1.0F, 1.0F);
}
