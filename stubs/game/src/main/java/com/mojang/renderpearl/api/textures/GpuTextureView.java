// Stand-in for the game library's GpuTextureView (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.textures;

public abstract class GpuTextureView implements AutoCloseable {
    public abstract int getWidth(int mipLevel);

    public abstract int getHeight(int mipLevel);

    @Override
    public void close() {
    }
}
