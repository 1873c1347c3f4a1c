package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

/**
 * The banner layers drawn over a patterned surface, base first: where each layer lies in the
 * pattern atlas and its dye colour. Written as BedrockPatternInfo: one vec4 with the layer count,
 * then a rectangle vec4 and a colour vec4 per layer, MAX_LAYERS of them (240 bytes).
 */
public record BedrockActorPattern(List<Layer> layers) implements DynamicGpuDataStorage.DynamicGpuData {
    /** The base and six patterns, as on a Bedrock shield. */
    public static final int MAX_LAYERS = 7;

    public BedrockActorPattern {
        if (layers.size() > MAX_LAYERS) throw new IllegalArgumentException("Too many pattern layers");
        layers = List.copyOf(layers);
    }

    @Override
    public void write(final ByteBuffer buffer) {
        final Std140Builder builder = Std140Builder.intoBuffer(buffer).putVec4(layers.size(), 0.0F, 0.0F, 0.0F);
        for (int index = 0; index < MAX_LAYERS; index++) {
            if (index < layers.size()) {
                final Layer layer = layers.get(index);
                builder.putVec4(layer.u0, layer.v0, layer.u1, layer.v1).putVec4(layer.red, layer.green, layer.blue, 1.0F);
            } else {
                builder.putVec4(0.0F, 0.0F, 0.0F, 0.0F).putVec4(0.0F, 0.0F, 0.0F, 0.0F);
            }
        }
    }

    /**
     * Atlas rectangle in 0..1 and the layer's colour.
     */
    public record Layer(float u0, float v0, float u1, float v1, float red, float green, float blue) {
    }
}
