package com.viaversion.viafabricplus.bedrock.render;

/**
 * Splits an emissive actor texel, whose alpha says how much of it is lit (255) or glows (0), into
 * a lit body texel and an additive emission texel, so that body * light + emission gives the
 * Bedrock result rgb * (alpha * light + 1 - alpha). Both work on NativeImage's packed ABGR pixels.
 */
public final class BedrockEmissiveMask {
    private BedrockEmissiveMask() {
    }

    /**
     * The colour scaled by alpha; a texel with alpha 0 stays transparent, any other becomes opaque.
     */
    public static int lit(final int pixel) {
        final int alpha = pixel >>> 24;
        return (alpha == 0 ? 0 : 0xFF000000) | scale(pixel, alpha);
    }

    /**
     * The colour scaled by 1 - alpha, opaque, so an opaque texel adds nothing.
     */
    public static int emission(final int pixel) {
        return 0xFF000000 | scale(pixel, 255 - (pixel >>> 24));
    }

    private static int scale(final int pixel, final int share) {
        final int red = (pixel & 0xFF) * share / 255;
        final int green = (pixel >>> 8 & 0xFF) * share / 255;
        final int blue = (pixel >>> 16 & 0xFF) * share / 255;
        return blue << 16 | green << 8 | red;
    }
}
