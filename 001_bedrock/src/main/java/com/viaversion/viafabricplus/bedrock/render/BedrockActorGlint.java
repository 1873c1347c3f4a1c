package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

/**
 * One sampled glint: its colour and the offset, scale and rotation of its two scrolling layers,
 * written as the four std140 vec4s of BedrockGlintInfo (64 bytes).
 */
public record BedrockActorGlint(
        float red, float green, float blue, float alpha,
        float firstOffsetU, float firstOffsetV, float secondOffsetU, float secondOffsetV,
        float scaleU, float scaleV,
        float firstRotation, float secondRotation
) implements DynamicGpuDataStorage.DynamicGpuData {
    public static final int UNIFORM_SIZE = 64;

    @Override
    public void write(final ByteBuffer buffer) {
        Std140Builder.intoBuffer(buffer)
                .putVec4(red, green, blue, alpha)
                .putVec4(firstOffsetU, firstOffsetV, scaleU, scaleV)
                .putVec4(secondOffsetU, secondOffsetV, scaleU, scaleV)
                .putVec4(firstRotation, secondRotation, 0.0F, 0.0F);
    }
}
