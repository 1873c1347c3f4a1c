// Stand-in for the game's client class RenderType (plain).
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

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

    @Override
    public String toString() {
        return this.name;
    }
}
