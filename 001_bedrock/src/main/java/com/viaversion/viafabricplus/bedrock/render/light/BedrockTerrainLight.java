package com.viaversion.viafabricplus.bedrock.render.light;

/**
 * Process-wide Bedrock terrain-light switch.
 */
public final class BedrockTerrainLight {
    /**
     * Full block light in the packed Java light format.
     */
    private static final int FULL_BLOCK_LIGHT = 240;

    /**
     * Volatile, so a render thread sees the latest stored value.
     */
    private static volatile boolean active;

    private BedrockTerrainLight() {
    }

    public static boolean active() {
        return active;
    }

    /**
     * Stores the switch and reports whether it changed.
     */
    public static boolean active(final boolean value) {
        final boolean changed = active != value;
        active = value;
        return changed;
    }

    /**
     * Each channel keeps the per-component maximum over the four corner samples.
     */
    public static int vertexLight(final int first, final int second, final int third, final int fourth) {
        // Block light is in the low byte and sky light in bits 16 to 23. For example, corners with
        // block 240 and 120 give 240.
        final int block = Math.max(Math.max(first & 0xFF, second & 0xFF),
                Math.max(third & 0xFF, fourth & 0xFF));
        final int sky = Math.max(Math.max(first >>> 16 & 0xFF, second >>> 16 & 0xFF),
                Math.max(third >>> 16 & 0xFF, fourth >>> 16 & 0xFF));
        return block | sky << 16;
    }

    /**
     * As above, but flagged corners take full block light before the maximum.
     */
    public static int vertexLight(final int first, final int second, final int third, final int fourth,
                                  final boolean firstOpen, final boolean secondOpen,
                                  final boolean thirdOpen, final boolean fourthOpen) {
        return vertexLight(
                airCorner(first, firstOpen),
                airCorner(second, secondOpen),
                airCorner(third, thirdOpen),
                airCorner(fourth, fourthOpen));
    }

    private static int airCorner(final int light, final boolean open) {
        // An open corner keeps its sky light and gets block light 240.
        return open ? (light & 0xFF0000) | FULL_BLOCK_LIGHT : light;
    }

    /**
     * Rescales each packed light component by 16/15, subtracts 8 and clamps it
     * to a byte, repacked into the Java format.
     */
    public static int sampleCoords(final int lightCoords) {
        return coordinate(lightCoords & 0xFFFF) | coordinate(lightCoords >>> 16 & 0xFFFF) << 16;
    }

    private static int coordinate(final int packed) {
        // 240 becomes 256 - 8 = 248. 0 becomes -8, which clamps to 0.
        return Math.clamp(Math.round(packed * 16.0F / 15.0F) - 8, 0, 255);
    }
}
