package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.client.Minecraft;

/**
 * The glint clock shared by every actor drawn in one frame of a level.
 */
public final class BedrockActorGlintFrames {
    /** The Bedrock enchantment glint colour. */
    private static final float RED = 0.38F, GREEN = 0.19F, BLUE = 0.608F;
    /** The nether's red light makes the same glint look brighter. */
    private static final float NETHER_BOOST = 1.5F;
    private static final float FIRST_ROTATION = (float) Math.toRadians(10.0);
    private static final float SECOND_ROTATION = (float) Math.toRadians(-50.0);

    private static Frame current;

    private BedrockActorGlintFrames() {
    }

    /**
     * The frame of the level being drawn, in level seconds including the partial tick; null
     * without a level. The same object is returned while the time stays the same.
     */
    public static Frame current() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return null;
        final float seconds = (float) ((minecraft.level.getGameTime()
                + (double) minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20.0);
        if (current == null || current.seconds != seconds) current = new Frame(seconds, 0.5F, 0.5F);
        return current;
    }

    /**
     * A glint time with the scroll speeds, in tiles per second, of its two layers.
     */
    public record Frame(float seconds, float firstSpeed, float secondSpeed) {
        /**
         * Scale is the tiling of the glint texture on each axis; the offsets wrap into 0..1.
         */
        public BedrockActorGlint sample(final boolean nether, final float scaleU, final float scaleV) {
            final float boost = nether ? NETHER_BOOST : 1.0F;
            return new BedrockActorGlint(
                    RED * boost, GREEN * boost, BLUE * boost, 1.0F,
                    fraction(seconds * firstSpeed), 0.0F, fraction(-seconds * secondSpeed), 0.0F,
                    scaleU, scaleV, FIRST_ROTATION, SECOND_ROTATION
            );
        }

        private static float fraction(final float value) {
            return value - (float) Math.floor(value);
        }
    }
}
