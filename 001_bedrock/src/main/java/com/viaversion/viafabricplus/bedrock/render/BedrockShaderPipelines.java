package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs each Bedrock pipeline with the vanilla pipeline it stands in for and with its alpha
 * cutoff, so shader packs can treat it like that vanilla pipeline.
 */
public final class BedrockShaderPipelines {
    private static final Map<RenderPipeline, Twin> TWINS = new ConcurrentHashMap<>();

    private BedrockShaderPipelines() {
    }

    /**
     * Registers the pipeline with the vanilla twin's alpha handling (NaN: none of its own).
     */
    public static RenderPipeline register(final RenderPipeline pipeline, final RenderPipeline vanillaTwin) {
        return register(pipeline, vanillaTwin, Float.NaN);
    }

    /**
     * A negative cutoff means no alpha test, NaN keeps the twin's own.
     */
    public static RenderPipeline register(final RenderPipeline pipeline, final RenderPipeline vanillaTwin, final float alphaCutoff) {
        TWINS.put(pipeline, new Twin(vanillaTwin, alphaCutoff));
        return pipeline;
    }

    private record Twin(RenderPipeline vanilla, float alphaCutoff) {
    }
}
