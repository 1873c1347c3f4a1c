package com.viaversion.viafabricplus.bedrock.render.light;

import net.minecraft.util.Mth;

import org.joml.Vector4f;

/**
 * Bedrock lightmap formulas.
 */
public final class BedrockLightmapMath {
    /**
     * Bedrock's overworld brightness table.
     */
    private static final float[] BRIGHTNESS = {0.0f, 0.017543858f, 0.037037037f, 0.058823526f,
            0.08333333f, 0.11111113f, 0.14285712f, 0.1794872f, 0.22222225f, 0.2727273f, 0.33333334f,
            0.40740743f, 0.50000006f, 0.61904764f, 0.77777773f, 1.0f};
    private static final BedrockLightmapParameters.Color WHITE = new BedrockLightmapParameters.Color(1f, 1f, 1f, 1f);
    private static final BedrockLightmapParameters.Color NO_SUNRISE = new BedrockLightmapParameters.Color(0f, 0f, 0f, 0f);
    private static final BedrockLightmapParameters.Levels OVERWORLD_LEVELS =
            new BedrockLightmapParameters.Levels(BRIGHTNESS);
    /**
     * The Nether table is built once, when the class loads.
     */
    private static final BedrockLightmapParameters.Levels NETHER_LEVELS = netherLevels();

    private BedrockLightmapMath() {
    }

    /**
     * Returns the level array for the dimension. The Nether adds 0.1 to each
     * level, clamped to one.
     */
    public static BedrockLightmapParameters.Levels levels(final boolean nether) {
        return nether ? NETHER_LEVELS : OVERWORLD_LEVELS;
    }

    private static BedrockLightmapParameters.Levels netherLevels() {
        final float[] levels = BRIGHTNESS.clone();
        for (int index = 0; index < levels.length; index++) {
            // Level 0 becomes 0.1, level 14 goes from 0.7778 to 0.8778, and level 15 goes from 1.1
            // down to 1.0 by the clamp.
            levels[index] = Mth.clamp(levels[index] + 0.1f, 0.0f, 1.0f);
        }
        return new BedrockLightmapParameters.Levels(levels);
    }

    public record Sky(BedrockLightmapParameters.Color color, float factor) {
    }

    /**
     * Sky color and factor for the frame. The Nether returns white with factor
     * one; the Overworld derives both from the sun angle and weather.
     */
    public static Sky sky(final boolean nether, final long time, final float rainLevel,
                          final float thunderLevel) {
        if (nether) {
            return new Sky(WHITE, 1.0f);
        }
        final float angle = overworldAngle(time, 1.0f);
        return new Sky(sunrise(angle), skyFactor(angle, rainLevel, thunderLevel));
    }

    /**
     * Sun angle in [0,1] with cosine smoothing toward noon/midnight.
     */
    public static float overworldAngle(final long time, final float partialTick) {
        // Time 6000 gives 0, time 18000 gives 0.5, and time 0 gives -0.25, which wraps to 0.75.
        float angle = (time % 24000L + partialTick) / 24000.0f - 0.25f;
        if (angle < 0.0f) {
            angle++;
        }
        if (angle > 1.0f) {
            angle--;
        }
        float smooth = angle;
        // For angle 0.75, smooth is about 0.854, and the return value is 0.75 + 0.104 / 3, about
        // 0.785.
        smooth = 1.0f - (Mth.cos(smooth * Mth.PI) + 1.0f) * 0.5f;
        return angle + (smooth - angle) / 3.0f;
    }

    /**
     * Bedrock brightness_factor: 1 - clamp(1 - (cos (angle*2pi) * 2 + 0.2)).
     */
    public static float skyFactor(final float angle, final float rainLevel, final float thunderLevel) {
        // At angle 0 the bright value is -1.2, giving a factor of 1. At angle 0.5 it is 2.8,
        // giving a factor of 0.
        final float brightValue = 1.0f - ((float) Math.cos(angle * Mth.TWO_PI) * 2.0f + 0.2f);
        float factor = 1.0f - Mth.clamp(brightValue, 0.0f, 1.0f);
        // Thunder and rain each cut the factor by up to 31.25%. The final remap then keeps it
        // within [0.2, 1].
        factor *= 1.0f - 0.3125f * thunderLevel;
        factor *= 1.0f - 0.3125f * rainLevel;
        factor = factor * 0.8f + 0.2f;
        return factor;
    }

    public static BedrockLightmapParameters.Color sunrise(final float angle) {
        final float density = 0.4f;
        float sunriseValue = Mth.cos(angle * Mth.TWO_PI);
        // A sunrise color exists only where |cos| is at most 0.4, near angles 0.25 and 0.75.
        // Elsewhere the result is transparent black.
        if (Math.abs(sunriseValue) > density) {
            return NO_SUNRISE;
        }
        // This maps the cosine range [-0.4, 0.4] onto [0, 1].
        sunriseValue = sunriseValue / density * 0.5f + 0.5f;
        float alpha = 1.0f - (1.0f - Mth.sin(sunriseValue * Mth.PI)) * 0.99f;
        alpha *= alpha;
        return new BedrockLightmapParameters.Color(sunriseValue * 0.3f + 0.7f, sunriseValue * sunriseValue * 0.7f + 0.2f, 0.2f, alpha);
    }

    /**
     * Night-vision intensity: full at duration -1 or above 200 ticks, otherwise
     * the blinking pulse {@code 0.7 + 0.3 * sin((duration - 1) * pi * 0.2)}.
     */
    public static float nightVision(final int blindingDuration) {
        // The pulse repeats every 10 ticks, ranging between 0.4 and 1.0.
        return blindingDuration == -1 || blindingDuration > 200
                ? 1.0f : 0.7f + Mth.sin((blindingDuration - 1.0f) * Mth.PI * 0.2f) * 0.3f;
    }

    /**
     * Renormalizes each lava channel against the strongest channel, weighted by
     * night-vision intensity.
     */
    public static void lavaNightVision(final Vector4f color, final float nightVision) {
        final float maximum = Math.max(color.x, Math.max(color.y, color.z));
        // A black color has no channel to normalize against, and skipping it avoids dividing by
        // zero.
        if (maximum <= 0.0f) {
            return;
        }
        // At intensity 0 the color is unchanged. At intensity 1, (0.5, 0.25, 0) becomes (1, 0.5,
        // 0).
        final float scale = Mth.lerp(nightVision, 1.0f, 1.0f / maximum);
        color.set(color.x * scale, color.y * scale, color.z * scale, color.w);
    }

    /**
     * Darkness pulse: max(cos((gameTime - partialTick) * 0.078540) * 0.45 *
     * darknessFogFactor, 0).
     */
    public static float darknessPulse(final long gameTime, final float partialTick, final float darknessFogFactor) {
        return darknessPulse(gameTime, partialTick, darknessFogFactor, false);
    }

    /**
     * The End lowers the darkness pulse scale to 0.2.
     */
    public static float darknessPulse(final long gameTime, final float partialTick,
                                      final float darknessFogFactor, final boolean endDimension) {
        final float depth = endDimension ? 0.2f : 0.45f;
        // 0.07853982 is pi/40, giving an 80-tick period. Negative halves are clipped to 0.
        return Math.max((float) Math.cos((gameTime - (double) partialTick) * 0.07853982f) * depth * darknessFogFactor, 0.0f);
    }
}
