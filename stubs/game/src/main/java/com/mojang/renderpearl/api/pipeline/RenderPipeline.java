// Stand-in for the game library's RenderPipeline (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class RenderPipeline {
    private final Identifier location;
    private final Shaders shaders;
    private final ShaderDefines shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<ColorTargetState> colorTargetStates;
    private final @Nullable DepthStencilState depthStencilState;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final List<VertexFormat> vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final int pushConstantSize;

    private RenderPipeline(final Builder builder) {
        this.location = builder.location;
        this.shaders = new Shaders(builder.vertexShader, builder.fragmentShader);
        this.shaderDefines = new ShaderDefines(Set.copyOf(builder.flags), Map.copyOf(builder.values));
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.colorTargetStates = List.copyOf(builder.colorTargetStates);
        this.depthStencilState = builder.depthStencilState;
        this.polygonMode = builder.polygonMode;
        this.cull = builder.cull;
        this.vertexFormatBindings = builder.vertexFormats.values().stream().toList();
        this.primitiveTopology = builder.primitiveTopology;
        this.pushConstantSize = builder.pushConstantSize;
    }

    public static Builder builder(final Snippet... snippets) {
        final Builder builder = new Builder();
        for (final Snippet snippet : snippets) builder.withSnippet(snippet);
        return builder;
    }

    public Identifier getLocation() {
        return this.location;
    }

    public Shaders getShaders() {
        return this.shaders;
    }

    public ShaderDefines getShaderDefines() {
        return this.shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return this.bindGroupLayouts;
    }

    public List<ColorTargetState> getColorTargetStates() {
        return this.colorTargetStates;
    }

    public @Nullable DepthStencilState getDepthStencilState() {
        return this.depthStencilState;
    }

    public PolygonMode getPolygonMode() {
        return this.polygonMode;
    }

    public boolean isCull() {
        return this.cull;
    }

    public List<VertexFormat> getVertexFormatBindings() {
        return this.vertexFormatBindings;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return this.primitiveTopology;
    }

    public int pushConstantSize() {
        return this.pushConstantSize;
    }

    @Override
    public String toString() {
        return String.valueOf(this.location);
    }

    public enum PolygonMode {
        FILL,
        WIREFRAME
    }

    public enum PrimitiveTopology {
        TRIANGLES,
        TRIANGLE_STRIP,
        LINES,
        QUADS
    }

    public record Shaders(@Nullable Identifier vertexShader, @Nullable Identifier fragmentShader) {
    }

    public record ShaderDefines(Set<String> flags, Map<String, String> values) {
    }

    public record Snippet(Shaders shaders, Optional<ShaderDefines> shaderDefines, Optional<List<BindGroupLayout>> bindGroupLayouts, ColorTargetState[] colorTargetStates, int colorTargetCount, Optional<DepthStencilState> depthStencilState, Optional<PolygonMode> polygonMode, Optional<Boolean> cull, VertexFormat[] vertexFormats, Optional<PrimitiveTopology> primitiveTopology, int pushConstantSize) {
    }

    public static final class Builder {
        private Identifier location = Identifier.withDefaultNamespace("pipeline/unnamed");
        private @Nullable Identifier vertexShader;
        private @Nullable Identifier fragmentShader;
        private final Set<String> flags = new LinkedHashSet<>();
        private final Map<String, String> values = new LinkedHashMap<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
        private @Nullable DepthStencilState depthStencilState = DepthStencilState.DEFAULT;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private final SortedMap<Integer, VertexFormat> vertexFormats = new TreeMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.QUADS;
        private int pushConstantSize;

        Builder() {
        }

        private void withSnippet(final Snippet snippet) {
            if (snippet.shaders().vertexShader() != null) this.vertexShader = snippet.shaders().vertexShader();
            if (snippet.shaders().fragmentShader() != null) this.fragmentShader = snippet.shaders().fragmentShader();
            snippet.shaderDefines().ifPresent(defines -> {
                this.flags.addAll(defines.flags());
                this.values.putAll(defines.values());
            });
            snippet.bindGroupLayouts().ifPresent(this.bindGroupLayouts::addAll);
            for (int i = 0; i < snippet.colorTargetCount(); i++) this.withColorTargetState(snippet.colorTargetStates()[i]);
            snippet.depthStencilState().ifPresent(state -> this.depthStencilState = state);
            snippet.polygonMode().ifPresent(mode -> this.polygonMode = mode);
            snippet.cull().ifPresent(cull -> this.cull = cull);
            for (int i = 0; i < snippet.vertexFormats().length; i++) this.vertexFormats.put(i, snippet.vertexFormats()[i]);
            snippet.primitiveTopology().ifPresent(topology -> this.primitiveTopology = topology);
            this.pushConstantSize = Math.max(this.pushConstantSize, snippet.pushConstantSize());
        }

        public Builder withLocation(final Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(final Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(final Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(final String flag) {
            this.flags.add(flag);
            return this;
        }

        public Builder withShaderDefine(final String name, final float value) {
            this.values.put(name, String.valueOf(value));
            return this;
        }

        public Builder withBindGroupLayout(final BindGroupLayout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(final ColorTargetState state) {
            this.colorTargetStates.clear();
            this.colorTargetStates.add(state);
            return this;
        }

        public Builder withDepthStencilState(final Optional<DepthStencilState> state) {
            this.depthStencilState = state.orElse(null);
            return this;
        }

        public Builder withDepthStencilState(final @Nullable DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(final boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexBinding(final int binding, final VertexFormat format) {
            this.vertexFormats.put(binding, format);
            return this;
        }

        public Builder withVertexFormat(final VertexFormat format) {
            return this.withVertexBinding(0, format);
        }

        public RenderPipeline build() {
            if (this.colorTargetStates.isEmpty()) this.colorTargetStates.add(ColorTargetState.DEFAULT);
            return new RenderPipeline(this);
        }

        public Snippet buildSnippet() {
            return new Snippet(new Shaders(this.vertexShader, this.fragmentShader), Optional.of(new ShaderDefines(Set.copyOf(this.flags), Map.copyOf(this.values))), Optional.of(List.copyOf(this.bindGroupLayouts)), this.colorTargetStates.toArray(ColorTargetState[]::new), this.colorTargetStates.size(), Optional.ofNullable(this.depthStencilState), Optional.of(this.polygonMode), Optional.of(this.cull), this.vertexFormats.values().toArray(VertexFormat[]::new), Optional.of(this.primitiveTopology), this.pushConstantSize);
        }
    }
}
