// Stand-in for the game's client class EndFlashState (plain).
package net.minecraft.client.renderer;

import net.minecraft.util.Mth;

public class EndFlashState {
    private long flashSeed;
    private int offset;
    private int duration;
    private float intensity;
    private float oldIntensity;
    private boolean flashStarted;

    public void tick(final long clockTime) {
        this.flashStarted = false;
        this.oldIntensity = this.intensity;
        final long cycle = clockTime % 600L;
        if (cycle == 0L) {
            this.flashSeed = clockTime / 600L;
            // Computed by fixed arithmetic here; the game draws offset and duration from a seeded
            // random source.
            this.offset = (int) Math.floorMod(this.flashSeed * 31L, 400L);
            this.duration = 100 + (int) Math.floorMod(this.flashSeed * 17L, 100L);
        }
        final long since = cycle - this.offset;
        if (since == 0L) this.flashStarted = true;
        this.intensity = since >= 0L && since < this.duration ? Mth.sin(Mth.PI * since / this.duration) : 0.0F;
    }

    public float getIntensity(final float partialTicks) {
        return Mth.lerp(partialTicks, this.oldIntensity, this.intensity);
    }

    public boolean flashStartedThisTick() {
        return this.flashStarted;
    }
}
