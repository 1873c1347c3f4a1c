// Stand-in for the game's client class BlockModelLighter (plain).
package net.minecraft.client.renderer.block;

import java.util.Arrays;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelLighter {
    private final int[] lightmap = new int[4];
    private final float[] brightness = new float[4];

    public void prepareQuad(final BlockAndTintGetter level, final BlockState state, final BlockPos pos, final BakedQuad quad) {
        final int light = LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
        // Uses the light at pos for all four corners and fixed full brightness; the game samples
        // neighbours and shades by face.
        final int[] around = {light, light, light, light};
        this.prepareQuadAmbientOcclusion(around, around, light);
        Arrays.fill(this.brightness, 1.0F);
    }

    public void prepareQuadAmbientOcclusion(final int[] sides, final int[] corners, final int center) {
        for (int i = 0; i < 4; i++) this.lightmap[i] = LightCoordsUtil.smoothBlend(sides[i], sides[(i + 1) % 4], corners[i], center);
    }

    public int[] lightmap() {
        return this.lightmap;
    }

    public float[] brightness() {
        return this.brightness;
    }
}
