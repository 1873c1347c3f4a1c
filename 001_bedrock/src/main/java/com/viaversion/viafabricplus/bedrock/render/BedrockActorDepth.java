package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;

import java.util.Locale;
import java.util.Optional;

/**
 * The depth states of a Bedrock material: its depth function and whether it tests and writes depth.
 */
public record BedrockActorDepth(boolean test, boolean write, CompareOp function) {
    public static final BedrockActorDepth DEFAULT = new BedrockActorDepth(true, true, CompareOp.LESS_THAN_OR_EQUAL);

    /**
     * Names the non-default part of a pipeline location, e.g. "notest_write_always_pass".
     */
    public String suffix() {
        return (test ? "test" : "notest") + "_" + (write ? "write" : "nowrite") + "_" + function.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A material that neither tests nor writes depth has no depth state; one that only writes
     * always passes the test.
     */
    public Optional<DepthStencilState> state() {
        if (!test && !write) return Optional.empty();
        return Optional.of(new DepthStencilState(test ? function : CompareOp.ALWAYS_PASS, write));
    }
}
