// Stand-in for the game library's RenderPass (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public interface RenderPass extends AutoCloseable {
    void setPipeline(RenderPipeline pipeline);

    void setUniform(String name, GpuBufferSlice slice);

    void draw(int firstVertex, int vertexCount);

    @Override
    void close();
}
