package net.draberia.viabedrock.api.model;

/**
 * The movement scale sneaking applies, recomputed every tick from the posture of the previous
 * tick and the Swift Sneak level. Its value is kept so a replayed tick starts from the same one.
 */
public final class SneakingInputState {

    private static final float SNEAKING_SCALE = 0.3F;
    private static final float SWIFT_SNEAK_PER_LEVEL = 0.15F;

    private float scale = SNEAKING_SCALE;

    /**
     * While sneaking or crawling: 0.3 plus 0.15 per Swift Sneak level, at most 1; otherwise the
     * scale stays as it was. For example, level 2 gives 0.6.
     */
    public float advance(final PlayerPosture posture, final int swiftSneak) {
        if (posture.sneaking() || posture.crawling()) {
            this.scale = Math.min(1F, SNEAKING_SCALE + SWIFT_SNEAK_PER_LEVEL * Math.max(0, swiftSneak));
        }
        return this.scale;
    }

    public Float snapshot() {
        return this.scale;
    }

    public void restore(final Float snapshot) {
        this.scale = snapshot;
    }

}
