// Stand-in for the game's class net.minecraft.util.Mth.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    private Mth() {
    }

    /**
     * Exact Math.sin here; the game reads sine from a precomputed table, so results differ
     * slightly from the game's.
     */
    public static float sin(final double value) {
        return (float) Math.sin(value);
    }

    /**
     * Exact Math.cos as well; the game reads cosine from the same table, shifted a quarter turn.
     */
    public static float cos(final double value) {
        return (float) Math.cos(value);
    }

    public static float sqrt(final float value) {
        return (float) Math.sqrt(value);
    }

    public static int floor(final float value) {
        return (int) Math.floor(value);
    }

    public static int floor(final double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(final float value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(final double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(final long value, final long min, final long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(final float value, final float min, final float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(final float delta, final float start, final float end) {
        return start + delta * (end - start);
    }

    public static double lerp(final double delta, final double start, final double end) {
        return start + delta * (end - start);
    }

    public static int lerpDiscrete(final float delta, final int start, final int end) {
        final int range = end - start;
        return start + floor(delta * (range - 1)) + (delta > 0.0F ? 1 : 0);
    }

    public static float wrapDegrees(final float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static double wrapDegrees(final double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    public static float rotLerp(final float delta, final float start, final float end) {
        return start + delta * wrapDegrees(end - start);
    }

    public static float randomBetween(final RandomSource random, final float min, final float max) {
        return random.nextFloat() * (max - min) + min;
    }

    public static float abs(final float value) {
        return Math.abs(value);
    }

    public static int abs(final int value) {
        return Math.abs(value);
    }

    public static double square(final double value) {
        return value * value;
    }

    public static float square(final float value) {
        return value * value;
    }
}
