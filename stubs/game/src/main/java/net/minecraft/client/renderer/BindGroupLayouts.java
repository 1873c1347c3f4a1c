// Stand-in for the game's client class BindGroupLayouts (plain).
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout SAMPLER1 = BindGroupLayout.builder().withSampler("Sampler1").build();

    private BindGroupLayouts() {
    }
}
