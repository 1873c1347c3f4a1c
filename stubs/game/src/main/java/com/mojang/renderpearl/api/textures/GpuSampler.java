// Stand-in for the game library's GpuSampler (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.textures;

public abstract class GpuSampler implements AutoCloseable {
    public abstract AddressMode getAddressModeU();

    public abstract FilterMode getMinFilter();

    @Override
    public void close() {
    }
}
