// Stand-in for the game's client class MultiBufferSource (plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    abstract class BufferSource implements MultiBufferSource {
        public void endBatch() {
        }
    }
}
