// Stand-in for the game's client class BlockModelLighter (plain).
package net.minecraft.client.renderer.block;

import net.minecraft.util.LightCoordsUtil;

public class BlockModelLighter {
    private final int[] lightmap = new int[4];

    public void prepareQuadAmbientOcclusion(final int[] sides, final int[] corners, final int center) {
        for (int i = 0; i < 4; i++) this.lightmap[i] = LightCoordsUtil.smoothBlend(sides[i], sides[(i + 1) % 4], corners[i], center);
    }

    public int[] lightmap() {
        return this.lightmap;
    }
}
