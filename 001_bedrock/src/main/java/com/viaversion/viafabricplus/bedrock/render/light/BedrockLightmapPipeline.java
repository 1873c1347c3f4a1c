package com.viaversion.viafabricplus.bedrock.render.light;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryStack;

/**
 * Draws the Bedrock lightmap into the game's lightmap texture: the vanilla lightmap pipeline's
 * state with the Bedrock lightmap shaders, fed the frame's parameters as one uniform block.
 */
public final class BedrockLightmapPipeline {

    private static final RenderPipeline PIPELINE = create();

    /**
     * Created on the first draw and rewritten each time the lightmap is drawn.
     */
    private static GpuBuffer parameters;

    private BedrockLightmapPipeline() {
    }

    private static RenderPipeline create() {
        final RenderPipeline original = RenderPipelines.LIGHTMAP;
        final ColorTargetState[] colors = original.getColorTargetStates().toArray(ColorTargetState[]::new);
        // Copies the state of the vanilla lightmap pipeline, but not its uniforms: the Bedrock
        // shaders read only the Bedrock block.
        final RenderPipeline.Snippet snippet = new RenderPipeline.Snippet(
            original.getShaders(),
            Optional.empty(),
            Optional.of(List.of(BindGroupLayout.builder()
                .withUniform("BedrockLightmapInfo", UniformType.UNIFORM_BUFFER)
                .build())),
            colors,
            colors.length,
            Optional.ofNullable(original.getDepthStencilState()),
            Optional.of(original.getPolygonMode()),
            Optional.of(original.isCull()),
            original.getVertexFormatBindings().toArray(VertexFormat[]::new),
            Optional.of(original.getPrimitiveTopology()),
            original.pushConstantSize()
        );
        return BedrockShaderPipelines.register(RenderPipeline.builder(snippet)
            .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "pipeline/lightmap"))
            .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_lightmap"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_lightmap"))
            .build(), original);
    }

    /**
     * Writes the parameters into the uniform block and draws the 16x16 lightmap into the target.
     */
    public static void draw(final GpuTextureView target, final BedrockLightmapParameters lightmap) {
        if (parameters == null) {
            // 136 is a uniform buffer that can be written to.
            parameters = RenderSystem.getDevice().createBuffer(() -> "Bedrock lightmap", 136, BedrockLightmapParameters.UNIFORM_SIZE);
        }
        final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (var stack = MemoryStack.stackPush()) {
            final ByteBuffer data = stack.malloc(BedrockLightmapParameters.UNIFORM_SIZE);
            lightmap.write(data);
            encoder.writeToBuffer(parameters.slice(), data.flip());
        }
        try (RenderPass pass = encoder.createRenderPass(() -> "Update Bedrock light", target, OptionalInt.empty())) {
            pass.setPipeline(PIPELINE);
            pass.setUniform("BedrockLightmapInfo", parameters.slice());
            // One triangle that covers the whole texture; the vertex shader makes it from the
            // vertex index.
            pass.draw(0, 3);
        }
    }
}
