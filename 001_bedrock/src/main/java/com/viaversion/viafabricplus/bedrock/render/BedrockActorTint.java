/*
 * Builds RGBA tints, either from a 16-entry color palette picked by an actor's primary or
 * secondary color index or by multiplying two layered tints. A tint can recolor an image on the
 * CPU through apply, or be written to a GPU uniform buffer as a single std140 vec4.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.draberia.viabedrock.api.model.NativeActorMessage;

/**
 * Each channel lies in 0..1 when it comes from the palette, and combine keeps that range, so the
 * four floats fill exactly the 16 bytes that UNIFORM_SIZE declares.
 */
public record BedrockActorTint(float red, float green, float blue, float alpha) implements DynamicGpuDataStorage.DynamicGpuData {
    /** std140: one vec4. */
    public static final int UNIFORM_SIZE = 16;

    /** The 16 entries of the vanilla dye palette. */
    private static final int[] PALETTE = {
            0xFFFFFF, 0xF9801D, 0xC74EBD, 0x3AB3DA,
            0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
            0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA,
            0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21,
    };

    /**
     * Null colors give an empty result; otherwise the primary index goes through the same
     * range-checked palette lookup as secondary.
     */
    public static Optional<BedrockActorTint> palette(final NativeActorMessage.Colors colors) {
        return colors == null ? Optional.empty() : palette(colors.primary());
    }

    public static Optional<BedrockActorTint> secondary(final NativeActorMessage.Colors colors) {
        return colors == null ? Optional.empty() : palette(colors.secondary());
    }

    private static Optional<BedrockActorTint> palette(final int index) {
        // An index outside 0..15, such as -1 or 16, gives no tint rather than throwing.
        if (index < 0 || index >= PALETTE.length) {
            return Optional.empty();
        }
        final int rgb = PALETTE[index];
        // Each channel byte is divided by 255, so a byte of 0x80 (128) becomes about 0.502; alpha
        // is always fully opaque.
        return Optional.of(new BedrockActorTint(
                (rgb >>> 16 & 0xFF) / 255.0F,
                (rgb >>> 8 & 0xFF) / 255.0F,
                (rgb & 0xFF) / 255.0F,
                1.0F
        ));
    }

    /** Layered actor colors multiply; the surface's alpha is kept. */
    public static BedrockActorTint combine(final BedrockActorTint base, final BedrockActorTint surface) {
        // With either side null the other is returned as is, so combining two nulls yields null.
        if (surface == null) {
            return base;
        }
        if (base == null) {
            return surface;
        }
        // Channels multiply, so 0.5 red over 0.5 red gives 0.25, and layering can only darken.
        return new BedrockActorTint(base.red * surface.red, base.green * surface.green,
                base.blue * surface.blue, surface.alpha);
    }

    /** CPU fallback applying the tint to an image; alpha is left unchanged. */
    public BufferedImage apply(final BufferedImage source) {
        final BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                final int argb = source.getRGB(x, y);
                final int alpha = argb >>> 24;
                // The clamp caps channels at 255 when a factor exceeds 1; for example, 200 times
                // 0.5 rounds to 100.
                final int red = Math.min(255, Math.round((argb >>> 16 & 0xFF) * this.red));
                final int green = Math.min(255, Math.round((argb >>> 8 & 0xFF) * this.green));
                final int blue = Math.min(255, Math.round((argb & 0xFF) * this.blue));
                result.setRGB(x, y, alpha << 24 | red << 16 | green << 8 | blue);
            }
        }
        return result;
    }

    @Override
    public void write(final ByteBuffer buffer) {
        // The tint goes out as one vec4, which matches UNIFORM_SIZE.
        Std140Builder.intoBuffer(buffer).putVec4(red, green, blue, alpha);
    }
}
