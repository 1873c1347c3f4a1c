/*
 * Holds the captured lightmap inputs and serializes them into a std140 uniform block of seven
 * vec4s. The block holds the sky color, the sixteen level floats as four vec4s, then the eight
 * scalars as two vec4s: 28 floats, or 112 bytes, in all. Levels wraps the brightness table so that
 * record equality compares its contents.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Everything the shared lightmap formula depends on, already captured from
 * Minecraft client state.
 */
public record BedrockLightmapParameters(
        Levels levels,
        Color skyColor, float skyFactor,
        float gammaFactor,
        float darknessPulse,
        float nightVision,
        boolean neutralSky,
        boolean end,
        float endFlash,
        float underwater) {

    /**
     * std140 byte size of the sky color, sixteen levels and eight scalars,
     * laid out as seven vec4s.
     */
    public static final int UNIFORM_SIZE = new Std140SizeCalculator()
            .putVec4().putVec4().putVec4().putVec4().putVec4().putVec4().putVec4().get();

    /**
     * Write order must match UNIFORM_SIZE and the consuming shader's layout. Booleans become 1.0
     * or 0.0 because the block holds only floats.
     */
    public void write(final ByteBuffer buffer) {
        final Std140Builder builder = Std140Builder.intoBuffer(buffer);
        putColor(builder, this.skyColor);
        for (int level = 0; level < 16; level++) {
            builder.putFloat(this.levels.at(level));
        }
        builder.putFloat(this.skyFactor)
                .putFloat(this.gammaFactor)
                .putFloat(this.darknessPulse)
                .putFloat(this.nightVision)
                .putFloat(this.neutralSky ? 1.0f : 0.0f)
                .putFloat(this.end ? 1.0f : 0.0f)
                .putFloat(this.endFlash)
                .putFloat(this.underwater);
    }

    private static void putColor(final Std140Builder builder, final Color color) {
        builder.putFloat(color.red).putFloat(color.green).putFloat(color.blue).putFloat(color.alpha);
    }

    /**
     * red,green,blue,alpha in [0,1].
     */
    public record Color(float red, float green, float blue, float alpha) {
    }

    /**
     * Sixteen brightness values, one per light level.
     */
    public static final class Levels {
        private final float[] values;

        public Levels(final float[] values) {
            // Any array not exactly sixteen long is rejected, which keeps at() valid for levels 0
            // to 15.
            if (values.length != 16) {
                throw new IllegalArgumentException("Lightmap requires 16 brightness levels");
            }
            // The copy keeps later edits to the caller's array from changing these levels.
            this.values = values.clone();
        }

        public float at(final int level) {
            return this.values[level];
        }

        @Override
        public boolean equals(final Object other) {
            // Content equality lets two parameter records with equal tables compare equal; array
            // fields alone would compare by identity.
            return other instanceof Levels levels && Arrays.equals(this.values, levels.values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(this.values);
        }
    }
}
