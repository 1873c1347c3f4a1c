// Stand-in for the game's client class OverlayTexture (plain).
package net.minecraft.client.renderer.texture;

/**
 * Packing helpers only; the game's class also builds the overlay texture.
 */
public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    public static int pack(final int u, final int v) {
        return u | v << 16;
    }

    public static int u(final float value) {
        return (int) (value * 15.0F);
    }

    public static int v(final boolean hurt) {
        return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V;
    }

    public static int pack(final float u, final boolean hurt) {
        return pack(u(u), v(hurt));
    }
}
