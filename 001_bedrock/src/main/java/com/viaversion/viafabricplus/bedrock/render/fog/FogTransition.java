package com.viaversion.viafabricplus.bedrock.render.fog;

/**
 * One side's 0..1 contribution curve to a fog transition: a starting floor plus a two-segment ramp (or instant snap) up to 1 over a fade window.
 */
record FogTransition(FogSetting initial, float minPercent, float midSeconds, float midPercent, float maxSeconds) {
    /**
     * Because midSeconds is not below maxSeconds, share always returns 1 here, so this transition
     * applies its full contribution at once.
     */
    static final FogTransition NONE = new FogTransition(new FogSetting(0.0F, 0.0F, 0.0F, 0.0F, 0.0F), 0.0F, 0.0F, 0.0F, 0.0F);

    FogTransition withInitial(final FogSetting initial) {
        return new FogTransition(initial, minPercent, midSeconds, midPercent, maxSeconds);
    }

    /**
     * When midSeconds is not below maxSeconds, or is negative, this snaps to 1. The result never
     * drops below minPercent. For example, with mid 0, max 2 and elapsed 1, the share is 0.5.
     */
    float share(final float elapsedSeconds) {
        float share = 1.0F;
        if (midSeconds < maxSeconds) {
            if (midSeconds == 0.0F) {
                share = clamp(elapsedSeconds / maxSeconds);
            } else if (midSeconds > 0.0F) {
                // Blend of an early ramp over midSeconds and a late ramp over the rest of the window, weighted by midPercent.
                final float rise = elapsedSeconds >= midSeconds ? clamp((elapsedSeconds - midSeconds) / (maxSeconds - midSeconds)) : 0.0F;
                // With mid 1, max 3, midPercent 0.5 and elapsed 2: rise is 0.5, the early ramp is
                // 1, and the share is 0.5 * (1 - 0.5) + 0.5 = 0.75.
                share = midPercent * (clamp(elapsedSeconds / midSeconds) - rise) + rise;
            }
        }

        return Math.max(share, minPercent);
    }

    private static float clamp(final float value) {
        return value > 1.0F ? 1.0F : Math.max(value, 0.0F);
    }
}
