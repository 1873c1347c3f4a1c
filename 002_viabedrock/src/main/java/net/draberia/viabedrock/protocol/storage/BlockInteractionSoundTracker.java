/*
 * Remembers sounds the local player's own actions are expected to trigger, so that matching sound
 * packets from the server can be recognised and counted as already played locally.
 * recordInteraction and recordPlacement add short-lived PendingSound entries, and
 * consumeLocallyPlayed later matches incoming sounds against them by event name and position.
 * startMining, takeMiningHit and stopMining hold the mining state that isLocallyPlayedMiningSound
 * checks. isDuplicateBreakSound pairs break sounds reported by the two packet kinds in
 * BreakSoundSource. All timing comes from one clock, which tests can replace through the
 * package-private constructor.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.function.LongSupplier;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BlockInteractionSoundTracker implements StorableObject {

    /**
     * Interaction entries expire after 2 s and break entries after 0.5 s; both queues are capped
     * at MAX_PENDING, dropping the oldest entry first.
     */
    private static final long MAX_AGE_NANOS = 2_000_000_000L;
    private static final long BREAK_EVENT_AGE_NANOS = 500_000_000L;
    private static final int MAX_PENDING = 8;
    private static final long MINING_HIT_INTERVAL_NANOS = 200_000_000L;

    private final ArrayDeque<PendingSound> pending = new ArrayDeque<>();
    private final ArrayDeque<PendingBreakSound> pendingBreakSounds = new ArrayDeque<>();
    private final LongSupplier clock;
    /** Block currently being mined by the local player, or null. */
    private BlockPosition miningPosition;
    private boolean miningHitScheduled;
    private long nextMiningHit;

    public BlockInteractionSoundTracker() {
        this(System::nanoTime);
    }

    BlockInteractionSoundTracker(final LongSupplier clock) {
        this.clock = clock;
    }

    public void recordInteraction(final BlockPosition position, final BlockState state) {
        if (state == null) return;

        final String identifier = state.identifier();
        final String event;
        // The event names the state the block will reach, so an open=true trapdoor yields
        // "trapdoor.close". Iron doors and trapdoors are excluded, so they record nothing here.
        if (identifier.endsWith("_trapdoor") && !identifier.endsWith(":iron_trapdoor") && !identifier.equals("iron_trapdoor")) {
            event = toggledEvent("trapdoor.", state);
        } else if (identifier.endsWith("_door") && !identifier.endsWith(":iron_door") && !identifier.equals("iron_door")) {
            event = toggledEvent("door.", state);
        } else if (identifier.endsWith("_fence_gate")) {
            event = toggledEvent("fence_gate.", state);
        } else if (identifier.endsWith("_button") && state.hasProperty("powered", "false")) {
            event = "button.click_on";
        } else {
            return;
        }
        // toggledEvent returns null when the state has no "open" property, and then nothing is
        // recorded.
        if (event == null) return;

        // Both halves of a door are stored under the lower block; the 1.25 vertical tolerance in
        // matches still covers a sound centred on the upper half.
        final int lowerY = state.hasProperty("half", "upper") ? position.y() - 1 : position.y();
        this.record(new BlockPosition(position.x(), lowerY, position.z()), null, event);
    }

    public void recordPlacement(final BlockPosition clickedPosition, final BlockPosition placedPosition) {
        // The clicked block is kept as an alternate match position only when it differs from the
        // placed block.
        this.record(placedPosition, clickedPosition.equals(placedPosition) ? null : clickedPosition, "place");
    }

    public void startMining(final BlockPosition position) {
        this.miningPosition = position;
    }

    /**
     * The first call returns true, and later calls return true at most once every 200 ms.
     * Comparing the difference against zero keeps this correct if nanoTime wraps around.
     */
    public boolean takeMiningHit() {
        final long now = this.clock.getAsLong();
        if (this.miningHitScheduled && now - this.nextMiningHit <= 0L) {
            return false;
        }

        this.miningHitScheduled = true;
        this.nextMiningHit = now + MINING_HIT_INTERVAL_NANOS;
        return true;
    }

    /**
     * Only the matching position clears the state, so stopping a different block leaves the
     * current mining target in place.
     */
    public void stopMining(final BlockPosition position) {
        if (position.equals(this.miningPosition)) {
            this.miningPosition = null;
        }
    }

    public boolean isLocallyPlayedMiningSound(final String event, final Position3f position, final long actorUniqueId, final long localPlayerUniqueId) {
        // Actor ids 0 and -1 are accepted as well as the local player's id. However,
        // "attack.nodamage" then counts only when the id exactly equals the local player's.
        if (this.miningPosition == null || actorUniqueId != 0L && actorUniqueId != -1L && actorUniqueId != localPlayerUniqueId) {
            return false;
        }
        if ("attack.nodamage".equals(event)) {
            return actorUniqueId == localPlayerUniqueId;
        }
        return "hit".equals(event) && position != null && matches(position, this.miningPosition);
    }

    /**
     * Returns true when a break sound at the same block, with the same block state but from the
     * other source, arrived within 0.5 s; that earlier entry is then consumed. Otherwise the sound
     * is stored for pairing and false is returned.
     */
    public boolean isDuplicateBreakSound(final Position3f position, final int blockState, final BreakSoundSource source) {
        if (blockState < 0 || position == null || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())) {
            return false;
        }

        final long now = this.clock.getAsLong();
        while (!this.pendingBreakSounds.isEmpty() && now - this.pendingBreakSounds.peekFirst().createdAt() > BREAK_EVENT_AGE_NANOS) {
            this.pendingBreakSounds.removeFirst();
        }

        for (final Iterator<PendingBreakSound> iterator = this.pendingBreakSounds.iterator(); iterator.hasNext(); ) {
            final PendingBreakSound previous = iterator.next();
            if (previous.blockState() != blockState || previous.source() == source || !matches(position, previous.position())) {
                continue;
            }

            iterator.remove();
            return true;
        }

        if (this.pendingBreakSounds.size() == MAX_PENDING) {
            this.pendingBreakSounds.removeFirst();
        }
        // Coordinates are floored, so a sound at (-0.5, 64.2, 3.9) is stored as block (-1, 64, 3).
        this.pendingBreakSounds.addLast(new PendingBreakSound(new BlockPosition(
            (int) Math.floor(position.x()),
            (int) Math.floor(position.y()),
            (int) Math.floor(position.z())
        ), blockState, source, now));
        return false;
    }

    private void record(final BlockPosition position, final BlockPosition alternatePosition, final String event) {
        final long now = this.clock.getAsLong();
        this.removeExpired(now);
        if (this.pending.size() == MAX_PENDING) {
            this.pending.removeFirst();
        }
        this.pending.addLast(new PendingSound(position, alternatePosition, event, now, EnumSet.noneOf(InteractionSoundSource.class)));
    }

    private static String toggledEvent(final String prefix, final BlockState state) {
        if (!state.properties().containsKey("open")) return null;
        return prefix + (state.hasProperty("open", "true") ? "close" : "open");
    }

    public boolean consumeLocallyPlayed(final String event, final Position3f position) {
        return this.consumeLocallyPlayed(event, position, InteractionSoundSource.LEVEL_SOUND_EVENT);
    }

    public boolean consumeLocallyPlayedDoorEvent(final Position3f position) {
        return this.consumeLocallyPlayed(null, position, InteractionSoundSource.LEVEL_EVENT);
    }

    public enum BreakSoundSource {
        LEVEL_EVENT,
        LEVEL_SOUND_EVENT
    }

    /**
     * A null event matches any door, trapdoor or fence-gate entry; these are the sounds that
     * arrive as level events.
     */
    private boolean consumeLocallyPlayed(final String event, final Position3f position, final InteractionSoundSource source) {
        if (position == null || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())) {
            return false;
        }
        this.removeExpired(this.clock.getAsLong());

        for (final Iterator<PendingSound> iterator = this.pending.iterator(); iterator.hasNext(); ) {
            final PendingSound sound = iterator.next();
            final boolean closeable = sound.event().startsWith("door.") || sound.event().startsWith("trapdoor.") || sound.event().startsWith("fence_gate.");
            // A pending sound cannot be consumed twice by the same source, because the failed
            // EnumSet.add makes the loop skip it.
            if (!(event == null ? closeable : sound.event().equals(event))
                || !matches(position, sound.position()) && (sound.alternatePosition() == null || !matches(position, sound.alternatePosition()))
                || !sound.consumedSources().add(source)) {
                continue;
            }
            // Non-closeable sounds are removed on their first match. Closeable ones stay until
            // both sources have consumed them.
            if (!closeable || sound.consumedSources().size() == InteractionSoundSource.values().length) {
                iterator.remove();
            }
            return true;
        }
        return false;
    }

    /**
     * Matches positions within a box around the block centre: 0.75 on x and z, 1.25 on y. For
     * block (10, 64, -3), a sound at (11.2, 65.7, -2.5) gives offsets 0.7, 1.2 and 0 and matches.
     */
    private static boolean matches(final Position3f soundPosition, final BlockPosition blockPosition) {
        return Math.abs(soundPosition.x() - (blockPosition.x() + 0.5f)) <= 0.75f
            && Math.abs(soundPosition.y() - (blockPosition.y() + 0.5f)) <= 1.25f
            && Math.abs(soundPosition.z() - (blockPosition.z() + 0.5f)) <= 0.75f;
    }

    /**
     * Entries are appended in creation order, so expired ones are always at the head.
     */
    private void removeExpired(final long now) {
        while (!this.pending.isEmpty() && now - this.pending.peekFirst().createdAt() > MAX_AGE_NANOS) {
            this.pending.removeFirst();
        }
    }

    private enum InteractionSoundSource {
        LEVEL_EVENT,
        LEVEL_SOUND_EVENT
    }

    private record PendingSound(BlockPosition position, BlockPosition alternatePosition, String event, long createdAt, EnumSet<InteractionSoundSource> consumedSources) {
    }

    private record PendingBreakSound(BlockPosition position, int blockState, BreakSoundSource source, long createdAt) {
    }

}
