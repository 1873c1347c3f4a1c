// Stand-in for the game's client class RenderSetup (plain).
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import com.mojang.renderpearl.api.textures.GpuSampler;
import net.minecraft.resources.Identifier;

public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final boolean useLightmap;
    private final boolean useOverlay;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    private RenderSetup(final RenderSetupBuilder builder) {
        this.pipeline = builder.pipeline;
        this.textures = Map.copyOf(builder.textures);
        this.useLightmap = builder.useLightmap;
        this.useOverlay = builder.useOverlay;
        this.affectsCrumbling = builder.affectsCrumbling;
        this.sortOnUpload = builder.sortOnUpload;
    }

    public static RenderSetupBuilder builder(final RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public RenderPipeline pipeline() {
        return this.pipeline;
    }

    public Map<String, Identifier> textures() {
        return this.textures;
    }

    public boolean useLightmap() {
        return this.useLightmap;
    }

    public boolean useOverlay() {
        return this.useOverlay;
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean affectsCrumbling;
        private boolean sortOnUpload;

        RenderSetupBuilder(final RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(final String name, final Identifier texture) {
            this.textures.put(name, texture);
            return this;
        }

        /**
         * The sampler argument is ignored here; the game's builder keeps it with the texture.
         */
        public RenderSetupBuilder withTexture(final String name, final Identifier texture, final Supplier<GpuSampler> sampler) {
            this.textures.put(name, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            this.affectsCrumbling = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
