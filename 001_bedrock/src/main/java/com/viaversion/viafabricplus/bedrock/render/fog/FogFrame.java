/*
 * Turns each frame's target into the setting the renderer uses: advance runs once per frame with
 * the fluid flags and eases its stored previous result toward the target. A change of fluid adopts
 * the target at once. Entering water starts a timed transition from the server's initial setting,
 * and water distances shrink with depth below the surface recorded on entry. reset makes the next
 * advance adopt its target outright.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import org.jetbrains.annotations.Nullable;

/**
 * Smooths the per-frame fog selection into the values the renderer consumes.
 */
final class FogFrame {
    private static final float WATER_KEEP = 0.3f;

    private boolean initialized;
    private boolean water;
    private boolean lava;
    private boolean powderSnow;
    private @Nullable FogSetting previous;
    private boolean transitioning;
    private float elapsed;
    private float surface;

    void reset() {
        this.initialized = false;
        this.water = false;
        this.lava = false;
        this.powderSnow = false;
        this.previous = null;
        this.transitioning = false;
    }

    FogSetting advance(
        final boolean water,
        final boolean lava,
        final boolean powderSnow,
        FogSetting target,
        final FogTransition transition,
        final float delta,
        final float cameraY,
        final int seaLevel
    ) {
        // entering holds only on the frame the camera goes into water; leaving water ends any
        // transition.
        final boolean entering = water && !this.water;
        if (water != this.water) {
            this.transitioning = water;
            this.elapsed = 0f;
        }
        FogSetting initial = null;
        float share = 0f;
        if (this.transitioning) {
            this.elapsed += delta;
            // The transition ends once elapsed reaches maxSeconds; until then initial and share
            // come from it.
            if (transition.maxSeconds() <= this.elapsed) {
                this.transitioning = false;
            } else {
                initial = transition.initial();
                share = transition.share(this.elapsed);
            }
        }
        if (water) {
            // Water fog distances shrink with depth below the surface recorded on entry.
            if (!this.water) {
                this.surface = Math.max(seaLevel, cameraY);
            }
            // E.g. surface 63 and camera at 43.5: floor gives 43, depth 20 and scale about 0.667.
            final float depth = depthScale(this.surface - (float) Math.floor(cameraY));
            target = target.scaleDistance(depth);
            if (initial != null) {
                initial = initial.scaleDistance(depth);
            }
        }
        final boolean changed = !this.initialized
            || water != this.water || lava != this.lava || powderSnow != this.powderSnow;
        FogSetting blended = initial == null ? target : initial.toward(target, share);
        final FogSetting result;
        // The first call or a fluid change adopts the setting without easing. On entering water it
        // returns the initial setting but stores the transition blend as previous.
        if (changed || this.previous == null) {
            result = initial == null ? target : initial;
            // On entering water, the next frame eases from the transition blend.
            this.previous = entering ? blended : result;
        } else {
            result = this.previous.toward(blended, rate(water, lava || powderSnow, delta));
            this.previous = result;
        }

        this.initialized = true;
        this.water = water;
        this.lava = lava;
        this.powderSnow = powderSnow;
        return result;
    }

    // Water eases by elapsed time; other fluids adopt at once and air eases at a fixed rate.
    static float rate(final boolean water, final boolean otherFluid, final float seconds) {
        if (water) {
            if (seconds < 0) {
                return 0f;
            }
            // E.g. 1/60 s gives about 0.02; a full second of frames moves 70% of the way whatever
            // the frame rate.
            final float rate = 1f - (float) Math.pow(WATER_KEEP, seconds);
            return Float.isNaN(rate) ? 0f : rate;
        }
        return otherFluid ? 1f : FogSetting.AIR_RATE;
    }

    // Linear from 1 at the surface down to 1/3 at 40 blocks deep.
    static float depthScale(final float depth) {
        if (depth >= 40f) {
            return 1f / 3f;
        }
        if (depth > 0f) {
            return depth / -40f * 0.6666666f + 1f;
        }
        return 1f;
    }
}
