// Stand-in for the game's class net.minecraft.util.ARGB.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(final int color) {
        return color >>> 24;
    }

    public static int red(final int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(final int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(final int color) {
        return color & 0xFF;
    }

    public static int color(final int alpha, final int red, final int green, final int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int color(final int red, final int green, final int blue) {
        return color(255, red, green, blue);
    }

    public static int opaque(final int color) {
        return color | 0xFF000000;
    }

    public static int white(final float alpha) {
        return color((int) (alpha * 255.0F), 255, 255, 255);
    }
}
