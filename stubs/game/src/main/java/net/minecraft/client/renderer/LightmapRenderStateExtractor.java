// Stand-in for the game's client class LightmapRenderStateExtractor (plain).
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;

public class LightmapRenderStateExtractor {
    private final Minecraft minecraft;

    public LightmapRenderStateExtractor(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Only needsUpdate is set; the game fills other lighting fields too.
     */
    public void extract(final LightmapRenderState state, final float partialTick) {
        state.needsUpdate = this.minecraft.level != null;
    }
}
