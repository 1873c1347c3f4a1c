// Stand-in for the game library's SamplerCache (plain, no GPU/window/sound).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;

public class SamplerCache {
    private final Map<List<Object>, GpuSampler> samplers = new ConcurrentHashMap<>();

    /**
     * Builds each sampler lazily on first request, keyed by all five arguments. The game library
     * creates every combination up front through the GPU device.
     */
    public GpuSampler getSampler(final AddressMode addressModeU, final AddressMode addressModeV, final FilterMode minFilter, final FilterMode magFilter, final boolean useMipmaps) {
        return this.samplers.computeIfAbsent(List.of(addressModeU, addressModeV, minFilter, magFilter, useMipmaps), key -> new GpuSampler(addressModeU, addressModeV, minFilter, magFilter, useMipmaps ? OptionalDouble.empty() : OptionalDouble.of(0.0)));
    }

    public GpuSampler getClampToEdge(final FilterMode filter) {
        return this.getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }

}
