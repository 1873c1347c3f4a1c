// Stand-in for the game's client class Lightmap (plain).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.renderer.state.LightmapRenderState;

public class Lightmap {
    private final GpuTextureView textureView;

    public Lightmap(final GpuTextureView textureView) {
        this.textureView = textureView;
    }

    /**
     * Empty here; the game redraws the lightmap texture.
     */
    public void render(final LightmapRenderState state) {
    }
}
