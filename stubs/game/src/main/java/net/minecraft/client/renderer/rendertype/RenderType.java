// Stand-in for the game's client class RenderType (plain).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.OptionalInt;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    public RenderType(final String name, final RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(final String name, final RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public RenderPipeline pipeline() {
        return this.setup.pipeline();
    }

    public RenderSetup setup() {
        return this.setup;
    }

    /**
     * The setups here carry no texture transform, so the texture matrix is the identity the game
     * gives such a setup.
     */
    public void draw(final MeshData mesh) {
        try (mesh) {
            final GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicGpuData().writeTransform(RenderSystem.getModelViewMatrix(), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());
            // Unlike the game, no colour target, vertex or index buffer or textures are bound, and
            // the draw is not indexed.
            try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Immediate draw for " + this.name, null, OptionalInt.empty())) {
                renderPass.setPipeline(this.setup.pipeline());
                renderPass.setUniform("DynamicTransforms", dynamicTransforms);
                renderPass.draw(0, mesh.drawState().vertexCount());
            }
        }
    }

    @Override
    public String toString() {
        return this.name;
    }
}
