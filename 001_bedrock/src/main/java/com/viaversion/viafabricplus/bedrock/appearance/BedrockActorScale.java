/*
 * Turns a client entity's scale scripts into four Molang programs and samples them into one
 * per-axis scale vector. read returns the shared NONE instance when there is no scripts object;
 * otherwise it parses each key with 1 as its fallback. sample evaluates the uniform program once
 * and multiplies it into each axis value.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * The scale scripts of a client entity: "scale" for all axes, times "scalex", "scaley" and
 * "scalez" for one axis each.
 */
final class BedrockActorScale {
    /**
     * Shared by every entity without a scripts object; all four programs are null and sample
     * passes 1F as the default to evaluate.
     */
    private static final BedrockActorScale NONE = new BedrockActorScale(null, null, null, null);

    private final BedrockMolang.Program all;
    private final BedrockMolang.Program x;
    private final BedrockMolang.Program y;
    private final BedrockMolang.Program z;

    private BedrockActorScale(
            final BedrockMolang.Program all,
            final BedrockMolang.Program x,
            final BedrockMolang.Program y,
            final BedrockMolang.Program z
    ) {
        this.all = all;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static BedrockActorScale read(final JsonObject scripts) throws IOException {
        if (scripts == null) return NONE;
        return new BedrockActorScale(
                BedrockMolang.Program.parse(scripts.get("scale"), 1F),
                BedrockMolang.Program.parse(scripts.get("scalex"), 1F),
                BedrockMolang.Program.parse(scripts.get("scaley"), 1F),
                BedrockMolang.Program.parse(scripts.get("scalez"), 1F)
        );
    }

    /**
     * Example: scale evaluating to 2 and scaley to 0.5, with x and z at their default of 1, gives
     * the vector (2, 1, 2).
     */
    BedrockBoneAnimation.Vector sample(final BedrockMolang molang) {
        final float scale = molang.evaluate(all, 1F);
        return new BedrockBoneAnimation.Vector(
                scale * molang.evaluate(x, 1F),
                scale * molang.evaluate(y, 1F),
                scale * molang.evaluate(z, 1F)
        );
    }
}
