// Stand-in for the game's client class DeltaTracker (plain).
package net.minecraft.client;

/**
 * Frame timing; the Timer here changes only through set() and ignores runsNormally.
 */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    final class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks = 1.0F;

        @Override
        public float getGameTimeDeltaPartialTick(final boolean runsNormally) {
            return this.partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return this.deltaTicks;
        }

        public void set(final float partialTick, final float deltaTicks) {
            this.partialTick = partialTick;
            this.deltaTicks = deltaTicks;
        }
    }
}
