// Stand-in for the game's class net.minecraft.util.LightCoordsUtil (packed block and sky light).
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(final int blockLight, final int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int smoothBlend(final int first, final int second, final int third, final int center) {
        final int a = first == 0 ? center : first;
        final int b = second == 0 ? center : second;
        final int c = third == 0 ? center : third;
        return (a + b + c + center) >> 2 & 0xFF00FF;
    }

    public static int block(final int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(final int packed) {
        return packed >>> 20 & 0xF;
    }
}
