// Stand-in for the game's class net.minecraft.world.entity.boss.enderdragon.DragonFlightHistory: recent heights and yaws.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.util.Mth;

public class DragonFlightHistory {
    private static final int LENGTH = 64;
    private final Sample[] samples = new Sample[LENGTH];
    private int head = -1;

    public DragonFlightHistory() {
        java.util.Arrays.fill(this.samples, new Sample(0.0, 0.0F));
    }

    /**
     * Unlike the game, which fills every slot with the first sample recorded, this stub keeps zero
     * samples in the unwritten slots.
     */
    public void record(final double y, final float yRot) {
        this.head = (this.head + 1) % LENGTH;
        this.samples[this.head] = new Sample(y, yRot);
    }

    public Sample get(final int delay) {
        return this.samples[Math.floorMod(this.head - delay, LENGTH)];
    }

    public Sample get(final int delay, final float partialTick) {
        final Sample current = get(delay);
        final Sample previous = get(delay + 1);
        return new Sample(Mth.lerp(partialTick, previous.y(), current.y()), Mth.rotLerp(partialTick, previous.yRot(), current.yRot()));
    }

    public record Sample(double y, float yRot) {
    }
}
