package com.viaversion.viafabricplus.bedrock.hud;

/**
 * Applies Bedrock's xpLocatorBar visibility rule: outside creative mode the
 * locator is hidden for a short delay after the experience level or progress changes.
 */
final class LocatorBarExperience {

    /**
     * Five seconds.
     */
    private static final long DELAY_NANOS = 5_000_000_000L;
    /**
     * Progress changes within one ulp of 1.0 count as unchanged.
     */
    private static final float EPSILON = Math.ulp(1.0F);

    private int level;
    private float progress;
    private long changed;
    private boolean recent;

    boolean showsLocator(final long now, final boolean creative, final int level, final float progress) {
        if (creative) {
            return true;
        }
        if (level != this.level) {
            this.level = level;
            stamp(now);
        }
        if (Math.abs(this.progress - progress) > EPSILON) {
            this.progress = progress;
            stamp(now);
        }
        // Shown if nothing has changed since clear(), or the last change is over five seconds old.
        // A first call with a nonzero level therefore hides the locator for five seconds.
        return !recent || now - changed > DELAY_NANOS;
    }

    private void stamp(final long now) {
        changed = now;
        recent = true;
    }

    /**
     * changed is left alone; clearing recent is enough to show the locator again.
     */
    void clear() {
        level = 0;
        progress = 0.0F;
        recent = false;
    }
}
