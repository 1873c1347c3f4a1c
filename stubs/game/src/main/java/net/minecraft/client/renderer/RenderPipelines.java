// Stand-in for the game's client class RenderPipelines (plain).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder().withVertexShader(Identifier.withDefaultNamespace("core/entity")).withFragmentShader(Identifier.withDefaultNamespace("core/entity")).buildSnippet();
    public static final RenderPipeline.Snippet EYES_SNIPPET = RenderPipeline.builder().withShaderDefine("EMISSIVE").buildSnippet();
    public static final RenderPipeline ENTITY_SOLID = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_solid")).build();
    public static final RenderPipeline ENTITY_CUTOUT = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout")).withShaderDefine("ALPHA_CUTOUT", 0.1F).withCull(false).build();
    public static final RenderPipeline ENTITY_CUTOUT_CULL = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout_cull")).withShaderDefine("ALPHA_CUTOUT", 0.1F).build();
    /**
     * No depth bias is set here, while the game's z-offset pipeline biases depth so the surface
     * draws over coplanar ones.
     */
    public static final RenderPipeline ENTITY_CUTOUT_Z_OFFSET = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout_z_offset")).withShaderDefine("ALPHA_CUTOUT", 0.1F).withCull(false).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT_CULL = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent_cull")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build();
    public static final RenderPipeline EYES = RenderPipeline.builder(ENTITY_SNIPPET, EYES_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/eyes")).withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE)).build();
    /**
     * GUI and GUI_TEXTURED name no shaders or vertex format here, whereas the game's GUI pipelines
     * set their own.
     */
    public static final RenderPipeline GUI = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/gui")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build();
    public static final RenderPipeline LIGHTMAP = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/lightmap")).withVertexShader(Identifier.withDefaultNamespace("core/screenquad")).withFragmentShader(Identifier.withDefaultNamespace("core/lightmap")).withDepthStencilState((DepthStencilState) null).withCull(false).build();
    public static final RenderPipeline GUI_TEXT = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/gui_text")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withVertexFormat(VertexFormat.builder(28).add("Position", GpuFormat.RGB32_FLOAT).add("Color", GpuFormat.RGBA8_UNORM).add("UV0", GpuFormat.RG32_FLOAT).add("UV2", GpuFormat.RG16_SINT).build()).build();

    private RenderPipelines() {
    }
}
