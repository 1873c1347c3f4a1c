// Stand-in for the game library's SamplerCache (plain, no GPU/window/sound).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(final FilterMode filter) {
        return this.clampToEdge.computeIfAbsent(filter, mode -> new GpuSampler() {
            @Override
            public AddressMode getAddressModeU() {
                return AddressMode.CLAMP_TO_EDGE;
            }

            @Override
            public FilterMode getMinFilter() {
                return mode;
            }
        });
    }
}
