package net.draberia.viabedrock.api.model;

/**
 * The motion cutoff: Bedrock treats a motion component below it as no motion at all.
 */
public final class MotionFriction {

    private static final float CUTOFF = 1.0E-4F;

    private MotionFriction() {
    }

    /**
     * NaN is never below the cutoff.
     */
    public static boolean belowCutoff(final float value) {
        return Math.abs(value) < CUTOFF;
    }

}
