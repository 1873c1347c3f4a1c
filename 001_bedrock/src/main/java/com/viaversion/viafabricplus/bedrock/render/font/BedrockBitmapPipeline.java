/*
 * Builds the three GUI text pipelines that Bedrock bitmap glyphs draw with. Each copies the
 * vanilla GUI text pipeline's state but uses its own shaders and a vertex format extended with
 * cell data. The plain, smooth and coverage variants differ only in an optional shader define and
 * the location derived from it.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class BedrockBitmapPipeline {

    static final RenderPipeline GUI = create(null);

    static final RenderPipeline GUI_SMOOTH = create("BITMAP_SMOOTH");

    static final RenderPipeline GUI_COVERAGE = create("BITMAP_COVERAGE");

    private BedrockBitmapPipeline() {
    }

    public static boolean isSmoothed(final RenderPipeline pipeline) {
        // Compares by reference, so only these two static instances count; the plain variant and
        // vanilla GUI_TEXT give false.
        return pipeline == GUI_SMOOTH || pipeline == GUI_COVERAGE;
    }

    private static RenderPipeline create(final String define) {
        final RenderPipeline original = RenderPipelines.GUI_TEXT;
        final VertexFormat.Builder format = VertexFormat.builder(0);
        // Keeps the vanilla pipeline's first-binding attributes in order, then appends UV1 as two
        // 16-bit signed ints and UV3 as two floats, matching what CellVertices writes.
        for (final VertexFormatElement element : original.getVertexFormatBindings().getFirst().getElements()) {
            format.addAttribute(element.name(), element.format());
        }
        format.addAttribute("UV1", GpuFormat.RG16_SINT);
        format.addAttribute("UV3", GpuFormat.RG32_FLOAT);
        final ColorTargetState[] colors = original.getColorTargetStates().toArray(ColorTargetState[]::new);
        // Copies the state of the vanilla GUI text pipeline
        final RenderPipeline.Snippet snippet = new RenderPipeline.Snippet(
            original.getShaders(),
            Optional.of(original.getShaderDefines()),
            Optional.of(original.getBindGroupLayouts()),
            colors,
            colors.length,
            Optional.ofNullable(original.getDepthStencilState()),
            Optional.of(original.getPolygonMode()),
            Optional.of(original.isCull()),
            original.getVertexFormatBindings().toArray(VertexFormat[]::new),
            Optional.of(original.getPrimitiveTopology()),
            original.pushConstantSize()
        );
        final RenderPipeline.Builder builder = RenderPipeline.builder(snippet)
            // A distinct location per sampling mode
            .withLocation(Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock",
                "pipeline/bitmap_font/" + (define == null ? "bitmap" : define.substring("BITMAP_".length()).toLowerCase(Locale.ROOT))
            ))
            .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_bitmap_font"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_bitmap_font"))
            .withVertexBinding(0, format.build());
        // Only the smooth and coverage variants set a define; the plain one compiles the shader
        // without any.
        if (define != null) {
            builder.withShaderDefine(define);
        }
        return BedrockShaderPipelines.register(builder.build(), original);
    }

}
