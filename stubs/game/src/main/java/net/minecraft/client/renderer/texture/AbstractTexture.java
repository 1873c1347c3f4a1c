// Stand-in for the game's client class AbstractTexture (plain).
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import org.jspecify.annotations.Nullable;

public abstract class AbstractTexture implements AutoCloseable {
    protected @Nullable GpuTextureView textureView;
    protected @Nullable GpuSampler sampler;

    public GpuTextureView getTextureView() {
        if (this.textureView == null) throw new IllegalStateException("Texture view does not exist, can't get it before something initializes it");
        return this.textureView;
    }

    public GpuSampler getSampler() {
        if (this.sampler == null) throw new IllegalStateException("Sampler does not exist");
        return this.sampler;
    }

    /**
     * Closes only the view; the game's class also closes its GPU texture.
     */
    @Override
    public void close() {
        if (this.textureView != null) this.textureView.close();
        this.textureView = null;
    }
}
