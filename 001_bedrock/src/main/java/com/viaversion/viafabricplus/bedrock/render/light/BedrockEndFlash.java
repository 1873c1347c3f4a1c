/*
 * Drives the End flash as a tick-counted cycle. A flash's intensity follows a half sine over a
 * random 1 to 5 second span. A random 3 to 10 second pause follows, and then a new flash begins
 * with a freshly drawn sound direction. Callers run tick once per client tick and then read
 * intensity, soundThisTick and soundOffset, which report only the state the last tick left.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import java.util.function.DoubleSupplier;

/**
 * Reproduces Bedrock's dragon-death end-flash state machine and panning origin.
 */
public final class BedrockEndFlash {
    static final float MIN_FLASH_SECONDS = 1.0f;
    static final float MAX_FLASH_SECONDS = 5.0f;
    static final float MIN_PAUSE_SECONDS = 3.0f;
    static final float MAX_PAUSE_SECONDS = 10.0f;
    /**
     * The dragon death divides the flash intensity by this value.
     */
    static final float DRAGON_DIVISOR = 3.0f;
    /**
     * Bedrock pans the dragon-death sound at this fixed distance.
     */
    static final double SOUND_DISTANCE = 50.0;
    private static final float TICKS_PER_SECOND = 20.0f;

    private final DoubleSupplier random;
    private float flashTicks;
    private float flashSeconds;
    private float pauseTicks;
    private float pauseSeconds;
    private float intensity;
    private float yawRadians;
    private float pitchDegrees;
    private boolean soundThisTick;

    /**
     * Draws the first pause and flash lengths. Both angles stay zero until the first pause ends,
     * so the first sound offset is (0, 50, 0).
     */
    public BedrockEndFlash(final DoubleSupplier random) {
        this.random = random;
        this.pauseSeconds = between(MIN_PAUSE_SECONDS, MAX_PAUSE_SECONDS);
        this.flashSeconds = between(MIN_FLASH_SECONDS, MAX_FLASH_SECONDS);
    }

    /**
     * Advances one client tick. The sound flag is true only on the tick a flash
     * begins.
     */
    public void tick() {
        // flashTicks is zero only before a flash's first tick: at construction, or right after a
        // pause resets it.
        this.soundThisTick = this.flashTicks == 0.0f;
        if (this.pauseTicks == 0.0f) {
            this.flashTicks += 1.0f;
            // Half-sine envelope: a 2 second flash lasts 40 ticks, tick 20 gives sin(pi/2) = 1,
            // and tick 40 gives zero.
            this.intensity = (float) Math.sin(Math.PI
                    * (this.flashTicks / (this.flashSeconds * TICKS_PER_SECOND)));
            if (this.flashTicks >= this.flashSeconds * TICKS_PER_SECOND) {
                this.intensity = 0.0f;
                this.flashSeconds = between(MIN_FLASH_SECONDS, MAX_FLASH_SECONDS);
                // Setting pauseTicks to one sends every later tick into the pause branch until the
                // pause completes.
                this.pauseTicks += 1.0f;
            }
            return;
        }
        this.pauseTicks += 1.0f;
        if (this.pauseTicks < this.pauseSeconds * TICKS_PER_SECOND) {
            return;
        }
        this.pauseTicks = 0.0f;
        this.flashTicks = 0.0f;
        this.yawRadians = between(-1.5707964f, 1.5707964f);
        this.pitchDegrees = between(-90.0f, 90.0f);
        this.pauseSeconds = between(MIN_PAUSE_SECONDS, MAX_PAUSE_SECONDS);
    }

    public float intensity(final boolean dragonDeathActive) {
        return dragonDeathActive ? this.intensity / DRAGON_DIVISOR : this.intensity;
    }

    public boolean soundThisTick() {
        return this.soundThisTick;
    }

    /**
     * Returns the Bedrock dragon-death sound offset from the listener, scaled to
     * the fixed distance.
     */
    public double[] soundOffset() {
        final double yaw = this.yawRadians;
        final double pitch = Math.toRadians(this.pitchDegrees);
        return new double[]{
                -Math.cos(pitch) * Math.sin(yaw) * SOUND_DISTANCE,
                Math.cos(pitch) * Math.cos(yaw) * SOUND_DISTANCE,
                Math.sin(pitch) * SOUND_DISTANCE
        };
    }

    private float between(final float min, final float max) {
        // Maps the supplier value linearly onto the range: with min 1, max 5 and a sample of 0.25,
        // the result is 2.
        return (float) ((max - min) * this.random.getAsDouble() + min);
    }
}
