/*
 * Holds the repeat timing state for item use in air and for block placement, in nanoseconds. The
 * admit methods record air uses and can switch block use on. attemptedBlock and pace set the block
 * deadline, which frameReady checks on each frame. release and clear end the uses.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;

/** Tracks repeat timing of item and block use. */
public final class ItemUseState {
    /**
     * Minimum gap between recorded air uses.
     */
    private static final long AIR_DELAY_NANOS = 200_000_000L;
    private static final float BLOCK_DELAY_MILLIS = 300f;
    private static final float LINE_DELAY_MILLIS = 200f;
    private static final float MOVING_DELAY_MILLIS = 900f;
    /**
     * Upper bound on the speed-scaled line delay.
     */
    private static final float MAX_MOVING_DELAY_MILLIS = 180f;
    private static final float MIN_DELAY_MILLIS = 100f;
    /**
     * How far before now a moving repeat may be anchored.
     */
    private static final long MOVING_ANCHOR_NANOS = 180_000_000L;

    private boolean airActive;
    private boolean airAttempted;
    private long airStartedAt;
    private boolean blockActive;
    private long blockStartedAt;
    private boolean blockDelayed;
    /**
     * Starts equal to the plain block delay until pace is called.
     */
    private long blockDelay = 300_000_000L;
    private boolean moving;
    private boolean heldRepeat;

    public boolean canAttempt(final long now) {
        return !airAttempted || now - airStartedAt > AIR_DELAY_NANOS;
    }

    /**
     * Admits a main-hand air use once the repeat delay has passed; a blocked attempt while no
     * air use is active marks block use as active instead.
     */
    public boolean admitAirUse(final long now, final InteractionHand hand) {
        // Off-hand uses record no timing and pass only when nothing else is active.
        if (hand != InteractionHand.MAIN_HAND) return !airActive && !blockActive;
        if (blockActive) return false;
        if (!canAttempt(now)) {
            if (!airActive) blockActive = true;
            return false;
        }
        recordAirUse(now);
        return true;
    }

    public void airResult(final boolean activeUse, final boolean retainedItem, final boolean retainsAirUse) {
        if (!airActive) {
            // The first result decides the mode: an active use, or a retained item that keeps air
            // use, becomes air use, and anything else becomes block use.
            airActive = activeUse || retainedItem && retainsAirUse;
            blockActive = !airActive;
        }
    }

    public boolean admitLegacyAirUse(
        final long now,
        final InteractionHand hand,
        final boolean food,
        final boolean blockItem,
        final boolean canConsume
    ) {
        if (hand != InteractionHand.MAIN_HAND) return !airActive && !blockActive;
        if (blockActive) return false;
        if (!canAttempt(now)) {
            if (!airActive && (food || blockItem)) blockActive = true;
            return false;
        }
        // Other items pass without recording a time. Food that can be eaten starts air use, and
        // anything else starts block use.
        if (airActive || food || blockItem) {
            if (airActive || food && canConsume) airActive = true;
            else blockActive = true;
            recordAirUse(now);
            return true;
        }
        return true;
    }

    /** Records an air use for a placed block when the used stack left a remainder. */
    public boolean placedBlock(final long now, final boolean hasRemainder) {
        if (airActive || blockActive || !hasRemainder || !canAttempt(now)) return false;
        recordAirUse(now);
        return true;
    }

    private void recordAirUse(final long now) {
        airAttempted = true;
        airStartedAt = now;
    }

    public void beginAttempt(final boolean fresh) {
        heldRepeat = !fresh;
    }

    public HitResult.Type hitType(
        final long now,
        final HitResult.Type actual,
        final InteractionHand hand
    ) {
        // A held repeat never hits entities, and neither does a fresh entity hit within the air
        // delay outside block use.
        if (actual == HitResult.Type.ENTITY && heldRepeat) return HitResult.Type.MISS;
        if (!blockActive && actual == HitResult.Type.ENTITY && !canAttempt(now)) {
            return HitResult.Type.MISS;
        }
        return !airActive && (!blockActive || hand == InteractionHand.MAIN_HAND)
            ? actual
            : HitResult.Type.MISS;
    }

    public void retainBlockUse() {
        if (!airActive) blockActive = true;
    }

    /**
     * Starts the block delay. While moving, a repeated placement is anchored to the previous
     * deadline, but no earlier than a fixed time before now.
     */
    public void attemptedBlock(final long now, final boolean recorded) {
        if (!airActive && (!blockActive || recorded)) {
            long start = now;
            if (blockActive && blockDelayed && moving) {
                final long deadline = blockStartedAt + blockDelay;
                // Picks the later of the previous deadline and now minus 180 ms, by overflow-safe
                // subtraction. Example: started 0, delay 200 ms, now 300 ms: deadline 200 beats
                // 120, so start is 200.
                start = deadline - (now - MOVING_ANCHOR_NANOS) > 0L ? deadline : now - MOVING_ANCHOR_NANOS;
            }
            blockStartedAt = start;
            blockDelayed = true;
            blockActive = true;
        }
    }

    public boolean blockActive() {
        return blockActive;
    }

    public boolean repeatsFromFrames() {
        return airActive || blockActive;
    }

    /**
     * Sets the block placement delay: shorter along a placement line and scaled down with
     * movement speed, with a minimum outside creative mode.
     */
    public void pace(
        final boolean placementLine,
        final boolean sneaking,
        final float speedSquared,
        final boolean creative
    ) {
        float delay = placementLine && !sneaking ? LINE_DELAY_MILLIS : BLOCK_DELAY_MILLIS;
        if (!sneaking && placementLine && speedSquared > 0f) {
            // Example: speedSquared 25 gives 900 / 5 = 180 ms, the cap. Speed 10 gives 90 ms,
            // raised to 100 ms outside creative.
            delay = Math.min(MOVING_DELAY_MILLIS / (float) Math.sqrt(speedSquared), MAX_MOVING_DELAY_MILLIS);
        }
        if (!creative) delay = Math.max(MIN_DELAY_MILLIS, delay);
        // The cast truncates fractional milliseconds before scaling to nanoseconds.
        blockDelay = (int) delay * 1_000_000L;
        moving = speedSquared > 0f;
    }

    public boolean frameReady(final long now) {
        // Block use waits for its deadline. Air use needs an active use and the air delay to have
        // passed.
        return blockActive ? !blockDelayed || now - blockStartedAt > blockDelay : canAttempt(now) && airActive;
    }

    public void cancelPlacement() {
        blockActive = false;
        blockDelayed = false;
    }

    /**
     * One-shot release marker: takeRelease clears it whether or not it matched.
     */
    private int releaseSlot = -1;
    private String releaseDefinition;

    public void armRelease(final int slot, final String definition) {
        releaseSlot = slot;
        releaseDefinition = definition;
    }

    public boolean takeRelease(final int slot, final String definition) {
        final boolean result = releaseDefinition != null && releaseSlot == slot && releaseDefinition.equals(definition);
        releaseSlot = -1;
        releaseDefinition = null;
        return result;
    }

    /**
     * Keeps airAttempted, so the air delay still applies after a release; only clear resets it.
     */
    public void release() {
        airActive = false;
        cancelPlacement();
    }

    public void clear() {
        release();
        airAttempted = false;
        releaseSlot = -1;
        releaseDefinition = null;
    }
}
