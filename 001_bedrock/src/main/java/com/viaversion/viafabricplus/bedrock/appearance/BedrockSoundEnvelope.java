package com.viaversion.viafabricplus.bedrock.appearance;

/**
 * The volume of a server sound over time: a set level, or a linear fade from the level at the
 * fade's start to a target.
 */
final class BedrockSoundEnvelope {
    private float from;
    private float to;
    private long start;
    private long duration;

    BedrockSoundEnvelope(final float volume) {
        set(volume);
    }

    synchronized void set(final float volume) {
        this.from = volume;
        this.to = volume;
        this.duration = 0L;
    }

    /**
     * A fade of zero or fewer seconds jumps straight to the target.
     */
    synchronized void fade(final float seconds, final float target, final long now) {
        final float current = volume(now);
        if (!Float.isFinite(seconds) || seconds <= 0F) {
            set(target);
            return;
        }
        this.from = current;
        this.to = target;
        this.start = now;
        this.duration = (long) (seconds * 1_000_000_000D);
    }

    synchronized float volume(final long now) {
        if (duration <= 0L) return to;
        final long elapsed = now - start;
        if (elapsed >= duration) return to;
        return from + (to - from) * Math.max(0L, elapsed) / (float) duration;
    }
}
