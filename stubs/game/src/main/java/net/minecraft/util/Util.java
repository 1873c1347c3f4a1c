// Stand-in for the game's class net.minecraft.util.Util.
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }
}
