// Stand-in for the game's client class ModelBlockRenderer (plain): puts a block's quads, lit, into a buffer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3fc;

public class ModelBlockRenderer {
    private final BlockModelLighter lighter = new BlockModelLighter();

    public void tesselateBlock(final BlockAndTintGetter level, final List<BakedQuad> quads, final BlockState state, final BlockPos pos, final VertexConsumer buffer) {
        // No face culling here; the game skips faces hidden by neighbours.
        for (final BakedQuad quad : quads) this.putQuadData(level, state, pos, buffer, quad);
    }

    private void putQuadData(final BlockAndTintGetter level, final BlockState state, final BlockPos pos, final VertexConsumer buffer, final BakedQuad quad) {
        this.lighter.prepareQuad(level, state, pos, quad);
        for (int i = 0; i < 4; i++) {
            final Vector3fc position = quad.position(i);
            final int light = this.lighter.lightmap()[i];
            final int shade = (int) (this.lighter.brightness()[i] * 255.0F);
            // No UV, overlay or normal is written, unlike the game.
            buffer.addVertex(pos.getX() + position.x(), pos.getY() + position.y(), pos.getZ() + position.z()).setColor(shade, shade, shade, 255).setUv2(light & 0xFFFF, light >>> 16 & 0xFFFF);
        }
    }
}
