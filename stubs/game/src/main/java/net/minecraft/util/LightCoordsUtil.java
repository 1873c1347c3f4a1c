// Stand-in for the game's class net.minecraft.util.LightCoordsUtil (packed block and sky light).
package net.minecraft.util;

public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightCoordsUtil() {
    }

    public static int pack(final int blockLight, final int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(final int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(final int packed) {
        return packed >>> 20 & 0xF;
    }
}
