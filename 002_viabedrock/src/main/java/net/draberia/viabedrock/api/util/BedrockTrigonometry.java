/*
 * Reads sine and cosine from a shared precomputed table indexed by scaled radians, and snaps
 * degree angles down to fixed steps for camera yaw.
 */
package net.draberia.viabedrock.api.util;

public final class BedrockTrigonometry {

    private static final float[] SINE = BedrockSineTable.create();
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0D);

    private BedrockTrigonometry() {
    }

    public static float sine(final float radians) {
        return SINE[index(radians * 10430.378f)];
    }

    public static float cosine(final float radians) {
        return SINE[index(radians * 10430.378f + 16384.0f)];
    }

    public static float cameraStep(final float degrees) {
        return (float) Math.floor(degrees * DEGREES_TO_RADIANS * 10430.378f) * 0.00549316405f;
    }

    public static float interactYaw(final float yaw) {
        float wrapped = MathUtil.wrapDegrees(yaw);
        // Yaws above 90 shift down by 360, so 120 becomes -240.
        if (wrapped > 90.0f) {
            wrapped -= 360.0f;
        }
        return cameraStep(wrapped);
    }

    private static int index(final float value) {
        // NaN and out-of-int-range values give index 0; others truncate and keep the low 16 bits,
        // so 70000.5 gives 4464.
        return value >= Integer.MIN_VALUE && value < Integer.MAX_VALUE ? (int) value & 65535 : 0;
    }

}
