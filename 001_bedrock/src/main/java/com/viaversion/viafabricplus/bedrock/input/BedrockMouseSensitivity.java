/*
 * Converts a Bedrock mouse sensitivity from 0 to 1 into degrees per mouse count by cubic Hermite
 * interpolation between seven sampled points, and from there into a Java sensitivity.
 * javaSensitivity inverts d = 1.2·(0.6s + 0.2)³. The tangents are computed once at class load from
 * the sample tables, which are declared first so they are filled before slopes() reads them.
 */
package com.viaversion.viafabricplus.bedrock.input;

public final class BedrockMouseSensitivity {
    private static final double[] SETTINGS = {0, 0.1, 0.25, 0.5, 0.75, 0.9, 1};
    private static final double[] DEGREES = {0.00759369, 0.04717415, 0.11434685, 0.25985122, 0.44351494, 0.57072869, 0.66232414};
    private static final double[] SLOPES = slopes();
    private static final double JAVA_TURN_SCALE = 1.2F;

    private BedrockMouseSensitivity() {
    }

    // Cubic Hermite interpolation between the sampled sensitivity settings
    public static double degreesPerCount(final double sensitivity) {
        // Out-of-range input is clamped, so values past either end return the end samples.
        final double s = Math.clamp(sensitivity, 0, 1);
        int i = 0;
        while (i < SETTINGS.length - 2 && s > SETTINGS[i + 1]) i++;

        final double h = SETTINGS[i + 1] - SETTINGS[i];
        final double t = (s - SETTINGS[i]) / h;
        final double t2 = t * t;
        final double t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * DEGREES[i] + (t3 - 2 * t2 + t) * h * SLOPES[i] +
            (-2 * t3 + 3 * t2) * DEGREES[i + 1] + (t3 - t2) * h * SLOPES[i + 1];
    }

    public static double javaSensitivity(final double sensitivity) {
        return (Math.cbrt(degreesPerCount(sensitivity) / JAVA_TURN_SCALE) - 0.2F) / 0.6F;
    }

    // Tangents as weighted harmonic means of neighbouring secants
    private static double[] slopes() {
        final int n = SETTINGS.length;
        final double[] secants = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            secants[i] = (DEGREES[i + 1] - DEGREES[i]) / (SETTINGS[i + 1] - SETTINGS[i]);
        }

        final double[] slopes = new double[n];
        // Each end tangent is the one-sided secant of its single neighbouring segment.
        slopes[0] = secants[0];
        slopes[n - 1] = secants[n - 2];
        for (int i = 1; i < n - 1; i++) {
            final double w1 = 2 * (SETTINGS[i + 1] - SETTINGS[i]) + (SETTINGS[i] - SETTINGS[i - 1]);
            final double w2 = (SETTINGS[i + 1] - SETTINGS[i]) + 2 * (SETTINGS[i] - SETTINGS[i - 1]);
            // Weighting by the neighbouring segment widths handles the uneven sample spacing.
            slopes[i] = (w1 + w2) / (w1 / secants[i - 1] + w2 / secants[i]);
        }
        return slopes;
    }
}
