// Stand-in for the game library's GpuSampler (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.textures;

import java.util.OptionalDouble;

public class GpuSampler implements AutoCloseable {
    private final AddressMode addressModeU;
    private final AddressMode addressModeV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final OptionalDouble maxLod;

    public GpuSampler(final AddressMode addressModeU, final AddressMode addressModeV, final FilterMode minFilter, final FilterMode magFilter, final OptionalDouble maxLod) {
        this.addressModeU = addressModeU;
        this.addressModeV = addressModeV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxLod = maxLod;
    }

    public FilterMode getMinFilter() {
        return this.minFilter;
    }

    public FilterMode getMagFilter() {
        return this.magFilter;
    }

    public OptionalDouble getMaxLod() {
        return this.maxLod;
    }

    @Override
    public void close() {
    }
}
