/*
 * Keeps a bounded, ordered history of simulated frames of a state S, so that a correction arriving
 * late can be applied to an earlier frame and that frame and every later one re-run. Per frame,
 * begin captures the start state and the outside change since the previous frame ended, record and
 * admitExternal collect physics steps and outside commands, and complete captures the end state.
 * schedule attaches correction commands to a stored frame, or to a pending list for the frame that
 * comes next. replay restores the first frame that needs it, then re-runs commands, steps and
 * later frames, taking fresh snapshots as it goes.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.draberia.viabedrock.api.model.MovementCorrectionTiming;

public final class PhysicalReplayHistory<S> {
    private final int capacity;
    private final Supplier<S> capture;
    private final UnaryOperator<S> recapture;
    private final Consumer<S> restore;
    /**
     * Given the previous frame's end state and the new frame's start state, returns a Runnable
     * that replay runs to re-apply that outside difference.
     */
    private final BiFunction<S, S, Runnable> changes;
    /**
     * Every snapshot from the first replayable frame onward must pass this, or replay drops the
     * whole history.
     */
    private final Predicate<S> valid;
    /**
     * Receives each replayed frame's id before anything of that frame runs.
     */
    private final LongConsumer beginReplayFrame;
    /**
     * Receives each replayed frame's id just before its scheduled commands run.
     */
    private final LongConsumer applyFrameCommands;
    /**
     * Ids go in one after another, so insertion order is id order; the first entry is the oldest
     * and is evicted first.
     */
    private final SequencedMap<Long, Frame<S>> frames = new LinkedHashMap<>();
    /**
     * Commands for the frame right after the last completed one, held until begin opens it; they
     * always go in dirty.
     */
    private final List<Command<S>> pending = new ArrayList<>();
    /**
     * Groups of commands attached to frames that had completed; emptied by replay and clear.
     */
    private final Set<Object> historicalCommandGroups = new HashSet<>();
    /**
     * The frame between begin and complete, or null.
     */
    private Frame<S> open;
    /**
     * Id of the last completed frame, -1 when there is none.
     */
    private long completed = -1;

    public PhysicalReplayHistory(
        final int capacity,
        final Supplier<S> capture,
        final UnaryOperator<S> recapture,
        final Consumer<S> restore,
        final BiFunction<S, S, Runnable> changes,
        final Predicate<S> valid,
        final LongConsumer beginReplayFrame,
        final LongConsumer applyFrameCommands
    ) {
        // Keeps at least one and at most 1000 frames: 0 becomes 1, 5000 becomes 1000.
        this.capacity = Math.clamp(capacity, 1, 1000);
        this.capture = capture;
        this.recapture = recapture;
        this.restore = restore;
        this.changes = changes;
        this.valid = valid;
        this.beginReplayFrame = beginReplayFrame;
        this.applyFrameCommands = applyFrameCommands;
    }

    public void begin(final long frame) {
        // A repeated begin for the frame already open is ignored, before the id is checked.
        if (open != null && open.id == frame) return;
        if (frame < 0) throw new IllegalArgumentException("Negative physical frame");
        // An unfinished frame or a skipped id breaks the chain replay relies on, so everything is
        // dropped; with completed 7, begin(9) clears, begin(8) keeps the history.
        if (open != null || !frames.isEmpty() && frame != completed + 1) clear();

        final S state = capture.get();
        // After a clear completed is -1, so no previous frame is found and the outside change is a
        // no-op.
        final Frame<S> previous = frames.get(completed);
        final Runnable external = previous == null ? () -> {
        } : changes.apply(previous.after, state);
        open = new Frame<>(frame, state, external);
        // Once the new frame is stored, the oldest frames are evicted until no more than capacity
        // remain.
        frames.put(frame, open);
        // Commands scheduled early for this frame move into it.
        open.commands.addAll(pending);
        pending.clear();
        while (frames.size() > capacity) frames.pollFirstEntry();
    }

    /**
     * Ignored when no frame is open; replay runs these for every frame except the first one
     * replayed.
     */
    public void admitExternal(final List<Runnable> commands) {
        if (open != null) open.externalCommands.addAll(commands);
    }

    /**
     * Ignored when no frame is open.
     */
    public void record(final Runnable physicalStep) {
        if (open != null) open.steps.add(physicalStep);
    }

    public void complete(final long frame) {
        // Only the open frame's own id completes it.
        if (open == null || open.id != frame) return;
        open.after = capture.get();
        // Its commands' groups now count as historical.
        open.commands.forEach(command -> retainGroup(command.group));
        completed = frame;
        open = null;
    }

    /**
     * Forces replay from this frame; false if the frame was never stored or has been evicted.
     */
    public boolean markDirty(final long frame) {
        final Frame<S> target = frames.get(frame);
        if (target == null) return false;
        target.dirty = true;
        return true;
    }

    public long oldestFrame() {
        return frames.isEmpty() ? -1 : frames.firstEntry().getKey();
    }

    public long completedFrame() {
        return completed;
    }

    /**
     * Gives the state taken after the frame's commands and before its physics steps, or null for
     * an unknown frame.
     */
    public S before(final long frame) {
        final Frame<S> value = frames.get(frame);
        return value == null ? null : value.beforePhysics;
    }

    public boolean hasHistoricalCommands(final Object group) {
        return historicalCommandGroups.contains(group);
    }

    private void retainGroup(final Object group) {
        if (group != null) historicalCommandGroups.add(group);
    }

    public boolean schedule(final long frame, final Predicate<S> applicable, final Runnable command, final boolean dirty) {
        return schedule(frame, applicable, command, dirty, null);
    }

    /**
     * A stored frame, open or completed, takes the command; a completed one also makes its group
     * historical.
     */
    public boolean schedule(
        final long frame, final Predicate<S> applicable, final Runnable command, final boolean dirty, final Object group
    ) {
        final Frame<S> target = frames.get(frame);
        if (target != null) {
            target.commands.add(new Command<>(applicable, command, dirty, group));
            if (target.after != null) retainGroup(group);
            return true;
        }
        // Otherwise only the next frame after the completed one is accepted, and only while
        // history exists and no frame is open.
        if (frames.isEmpty() || frame != completed + 1 || open != null) return false;
        pending.add(new Command<>(applicable, command, true, group));
        return true;
    }

    public boolean scheduleMotion(
        final MovementCorrectionTiming timing, final Predicate<S> applicable, final Runnable action
    ) {
        // A null placement means the timing found no frame in the stored range, and false is
        // returned.
        final MovementCorrectionTiming.Placement placement = timing.locateMotion(oldestFrame(), completedFrame());
        return placement != null && schedule(placement.frame(), applicable, action, placement.dirty() || placement.pending());
    }

    public boolean needsReplay() {
        return frames.values().stream().anyMatch(this::replayable);
    }

    /**
     * An open frame replays only when marked dirty; a completed one replays when any dirty command
     * applies to its start state.
     */
    private boolean replayable(final Frame<S> frame) {
        if (frame.dirty) return true;
        if (frame.after == null) return false;
        return frame.commands.stream().anyMatch(command -> command.dirty && command.applicable.test(frame.before));
    }

    public boolean replay() {
        final Frame<S> first = frames.values().stream().filter(this::replayable).findFirst().orElse(null);
        if (first == null) return false;
        // Checks the start state of every frame from the first replayable one onward, plus the end
        // state of each completed one; one failure clears the history and returns false.
        if (frames.values().stream()
            .filter(frame -> frame.id >= first.id)
            .anyMatch(frame -> !valid.test(frame.before) || frame.after != null && !valid.test(frame.after))) {
            clear();
            return false;
        }

        beginReplayFrame.accept(first.id);
        // The first frame replays from its stored start state.
        restore.accept(first.before);
        for (final Frame<S> frame : frames.values()) {
            if (frame.id < first.id) continue;
            if (frame != first) beginReplayFrame.accept(frame.id);
            // A later frame rebuilds its start state: the outside change and outside commands run
            // on top of the replayed state, then recapture replaces the stored snapshot.
            if (frame != first) {
                frame.external.run();
                frame.externalCommands.forEach(Runnable::run);
                frame.before = recapture.apply(frame.before);
            }
            applyFrameCommands.accept(frame.id);
            // Commands run only for completed frames; each loses its dirty flag whether or not it
            // applied.
            if (frame.after != null) {
                frame.commands.forEach(command -> {
                    if (command.applicable.test(frame.before)) command.action.run();
                    command.dirty = false;
                });
            }
            frame.beforePhysics = recapture.apply(frame.before);
            // An open frame stops here, since its steps and end state are not known yet.
            if (frame.after != null) {
                frame.steps.forEach(Runnable::run);
                frame.after = recapture.apply(frame.after);
            }
            frame.dirty = false;
        }
        // Commands attached so far are now all part of the replayed history.
        historicalCommandGroups.clear();
        return true;
    }

    public void clear() {
        frames.clear();
        pending.clear();
        historicalCommandGroups.clear();
        open = null;
        completed = -1;
    }

    /**
     * Snapshots per frame: before is the start state, beforePhysics the state after commands,
     * after the end state, which stays null until complete.
     */
    private static final class Frame<S> {
        private final long id;
        private S before;
        private S beforePhysics;
        private S after;
        private final Runnable external;
        private final List<Runnable> externalCommands = new ArrayList<>();
        private final List<Runnable> steps = new ArrayList<>();
        private final List<Command<S>> commands = new ArrayList<>();
        private boolean dirty;

        private Frame(final long id, final S before, final Runnable external) {
            this.id = id;
            this.before = before;
            this.beforePhysics = before;
            this.external = external;
        }
    }

    /**
     * dirty stays set until a replay runs past the command.
     */
    private static final class Command<S> {
        private final Predicate<S> applicable;
        private final Runnable action;
        private final Object group;
        private boolean dirty;

        private Command(
            final Predicate<S> applicable, final Runnable action, final boolean dirty, final Object group
        ) {
            this.applicable = applicable;
            this.action = action;
            this.group = group;
            this.dirty = dirty;
        }
    }
}
