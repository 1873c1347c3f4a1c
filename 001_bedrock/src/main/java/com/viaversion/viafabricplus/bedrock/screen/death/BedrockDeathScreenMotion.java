/*
 * Drives the death screen's animated values from timestamps supplied by the caller. enter switches
 * the stage once and retargets all six transitions in one call, and each getter samples its own
 * transition at the time passed in. Each Transition stores its start value, target, start time,
 * duration, delay and curve, so enter and the getters must receive timestamps from the same clock.
 * The fades run between 0 and 1, while the background scale runs from 3 down to 1.
 */
package com.viaversion.viafabricplus.bedrock.screen.death;

/**
 * Time-driven death screen choreography: each stage change retargets every transition at once,
 * and all transitions sample one of two cubic Bezier curves.
 */
public final class BedrockDeathScreenMotion {
    /**
     * Durations and delays use the same units as the now values: the wrapper fades over 800, the
     * background shrinks over 5000 and content fades over 400.
     */
    private static final long WRAPPER_FADE = 800L;
    private static final long BACKGROUND_SHRINK = 5_000L;
    private static final long CONTENT_FADE = 400L;
    private static final long SECONDARY_DELAY = 400L;
    private static final float BACKGROUND_START = 3f;

    private final Transition wrapper = new Transition(0f);
    private final Transition background = new Transition(BACKGROUND_START);
    private final Transition message = new Transition(0f);
    private final Transition primary = new Transition(0f);
    private final Transition secondary = new Transition(0f);
    private final Transition progress = new Transition(0f);
    private Stage stage = Stage.START;

    public Stage stage() {
        return stage;
    }

    /**
     * Starts one coordinated phase transition.
     */
    public void enter(Stage next, long now) {
        // Entering the current stage again returns early, so calling this every frame does not
        // restart running transitions.
        if (next == stage) return;
        stage = next;
        boolean start = next == Stage.START;
        // START snaps the wrapper to 0 and the background back to scale 3 with zero duration; any
        // other stage animates both toward 1.
        wrapper.to(next == Stage.START ? 0f : 1f, now, start ? 0L : WRAPPER_FADE, 0L, Easing.EASE);
        background.to(next == Stage.START ? BACKGROUND_START : 1f, now, start ? 0L : BACKGROUND_SHRINK, 0L, Easing.EASE);
        // Both button stages show the buttons; they differ only in the secondary delay below.
        boolean buttons = next == Stage.CONTENT_BUTTON || next == Stage.CONTENT_BUTTON_INSTANT;
        message.to(buttons || next == Stage.CONTENT_PROMPT ? 1f : 0f, now, CONTENT_FADE, 0L, Easing.EASE_IN_OUT);
        primary.to(buttons ? 1f : 0f, now, CONTENT_FADE, 0L, Easing.EASE_IN_OUT);
        // In CONTENT_BUTTON the secondary button starts 400 after the primary;
        // CONTENT_BUTTON_INSTANT fades both together.
        secondary.to(buttons ? 1f : 0f, now, CONTENT_FADE, next == Stage.CONTENT_BUTTON ? SECONDARY_DELAY : 0L, Easing.EASE_IN_OUT);
        progress.to(next == Stage.RESPAWNING ? 1f : 0f, now, CONTENT_FADE, 0L, Easing.EASE_IN_OUT);
    }

    public float wrapperOpacity(long now) {
        return wrapper.value(now);
    }

    public float backgroundScale(long now) {
        return background.value(now);
    }

    public float messageOpacity(long now) {
        return message.value(now);
    }

    public float primaryOpacity(long now) {
        return primary.value(now);
    }

    public float secondaryOpacity(long now) {
        return secondary.value(now);
    }

    public float progressOpacity(long now) {
        return progress.value(now);
    }

    public enum Stage {
        START, OVERLAY_START, CONTENT_PROMPT, CONTENT_BUTTON, CONTENT_BUTTON_INSTANT, CONTENT_END, RESPAWNING, BACKGROUND
    }

    private static final class Transition {
        private float from;
        private float to;
        private long start;
        private long duration;
        private long delay;
        private Easing easing = Easing.EASE;

        Transition(float value) {
            from = to = value;
        }

        /**
         * An unchanged target leaves a running animation alone, except that a zero duration snaps
         * it to the target at once.
         */
        void to(float target, long now, long duration, long delay, Easing easing) {
            if (target == to) {
                if (duration <= 0L) {
                    from = target;
                    this.duration = 0L;
                }
                return;
            }
            // Starting from the currently sampled value lets a retarget continue from where the
            // fade is: a fade at 0.6 that is sent back to 0 starts from 0.6 instead of jumping.
            from = value(now);
            to = target;
            start = now;
            this.duration = duration;
            this.delay = delay;
            this.easing = easing;
        }

        float value(long now) {
            // The delay shifts the start, so the value holds at from until the delay has passed.
            long elapsed = now - start - delay;
            if (duration <= 0L || elapsed >= duration) return to;
            if (elapsed <= 0L) return from;
            // Example: with duration 400, no delay and 200 elapsed, progress is 0.5; EASE_IN_OUT
            // is symmetric, so a 0 to 1 fade reads 0.5.
            return from + (to - from) * easing.apply(elapsed / (float) duration);
        }
    }

    /**
     * Cubic Bezier progress curves: ease uses (0.25, 0.1, 0.25, 1), easeInOut uses (0.42, 0, 0.58, 1).
     */
    enum Easing {
        EASE(0.25f, 0.1f, 0.25f, 1f),
        EASE_IN_OUT(0.42f, 0f, 0.58f, 1f);

        private final float x1;
        private final float y1;
        private final float x2;
        private final float y2;

        Easing(final float x1, final float y1, final float x2, final float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        /**
         * Bisects t over [0, 1] for 32 rounds until the curve's x matches the progress, then
         * returns the curve's y at that t; this relies on x rising with t, which holds while the x
         * control points lie within [0, 1].
         */
        float apply(float progress) {
            if (progress <= 0f) return 0f;
            if (progress >= 1f) return 1f;
            float low = 0f;
            float high = 1f;
            float t = progress;
            for (int i = 0; i < 32; i++) {
                t = (low + high) / 2f;
                if (bezier(t, x1, x2) < progress) low = t;
                else high = t;
            }
            return bezier(t, y1, y2);
        }

        /**
         * Gives one coordinate of a cubic Bezier whose endpoints are 0 and 1, so the start term
         * drops out; at t = 0.5 this is 0.375 * p1 + 0.375 * p2 + 0.125.
         */
        private static float bezier(float t, float p1, float p2) {
            float inverse = 1f - t;
            return 3f * inverse * inverse * t * p1 + 3f * inverse * t * t * p2 + t * t * t;
        }
    }
}
