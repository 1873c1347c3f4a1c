/*
 * Keeps per-entity movement boost effects together with a bounded history of frames, so that late
 * server admissions can be placed in the frame they belong to and the effect state replayed
 * forward. beginFrame opens a frame: it snapshots every entity's states and flushes held commands.
 * completeFrame closes it and advances the counter. accept updates the live state and, through
 * schedule and enqueue, files a Command into a history frame, marking the entity dirty and, when
 * presence flips, masked. replayCorrections rebuilds state from the first dirty frame onward; for
 * predicted actors the pendingPhysicalFrame, applyPhysicalCommands and finishPhysicalReplay calls
 * do the same.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.IntPredicate;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

public final class MovementEffectTimeline {

    /**
     * Last finished frame id, -1 before any frame, so the first frame opened is 0; live states are
     * evaluated against this value.
     */
    private long completedFrame = -1;
    /**
     * Live states per entity id and effect type; the has and swim queries read these, and replay
     * overwrites them.
     */
    private final Map<Integer, Map<MovementEffectType, EffectState>> effects = new HashMap<>();
    /**
     * Frames keyed by id in insertion order, which is ascending, so the first entry is the oldest
     * retained frame; beginFrame trims it to 1000 and accept trims it by age.
     */
    private final SequencedMap<Long, Frame> history = new LinkedHashMap<>();
    /**
     * Commands aimed at the frame after completedFrame that arrived before beginFrame created that
     * frame.
     */
    private final List<Command> pending = new ArrayList<>();
    /**
     * Entities with a command that flipped effect presence; only these are replayed by
     * replayCorrections and reported by pendingPhysicalFrame.
     */
    private final Set<Integer> movementMasks = new HashSet<>();
    /**
     * Every entity that has data in some frame; retainEntities uses it to find departed entities
     * whose frame data must be purged.
     */
    private final Set<Integer> framedActors = new HashSet<>();
    /**
     * Frame open between beginFrame and completeFrame, or null.
     */
    private Frame capturing;

    public void beginFrame() {
        // A second call before completeFrame is ignored, so the open frame's snapshot is taken
        // once.
        if (this.capturing != null) {
            return;
        }
        final Frame frame = new Frame(this.completedFrame + 1);
        this.capturing = frame;
        this.history.put(frame.id, frame);
        // Each snapshot holds remaining time and presence as of completedFrame, the state on entry
        // to the new frame; replay later restores from it.
        this.effects.forEach((entityId, values) -> {
            final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
            values.forEach((type, value) -> snapshot.put(type, new EffectSnapshot(value.effect, value.predictedFrame, value.remainingAt(this.completedFrame), value.presentAt(this.completedFrame))));
            frame.effects.put(entityId, snapshot);
            this.framedActors.add(entityId);
        });
        // Held commands become dirty in the new frame, so replay will start no later than here.
        for (Command command : this.pending) {
            this.enqueue(frame, command, true);
        }
        this.pending.clear();
        // One frame enters per call, so dropping the single oldest keeps the history at 1000
        // frames.
        if (this.history.size() > 1000) {
            this.history.pollFirstEntry();
        }
    }

    public long frameId() {
        return this.completedFrame + 1;
    }

    /**
     * Immutable copy of an entity's live states, empty when it has none; two captures can be
     * compared with equals.
     */
    public EffectValues captureValues(int entityId) {
        return new EffectValues(this.effects.getOrDefault(entityId, Map.of()));
    }

    /**
     * Replaces the entity's live states with a capture; an empty capture leaves an empty map
     * rather than removing the entity.
     */
    public void restoreValues(int entityId, EffectValues snapshot) {
        final Map<MovementEffectType, EffectState> values = new EnumMap<>(MovementEffectType.class);
        values.putAll(snapshot.values);
        this.effects.put(entityId, values);
    }

    // Returns the oldest retained frame in which a masked predicted actor is dirty, or -1.
    public long pendingPhysicalFrame(final IntPredicate predictedActor) {
        // No masks means no presence flip is waiting, so the frames need not be scanned.
        if (this.movementMasks.isEmpty()) {
            return -1;
        }
        for (Frame frame : this.history.values()) {
            for (int entityId : frame.dirtyActors) {
                if (predictedActor.test(entityId) && this.movementMasks.contains(entityId)) {
                    return frame.id;
                }
            }
        }
        return -1;
    }

    /**
     * Prepares one frame for an external replay of predicted actors: it rewrites their snapshots
     * in that frame from the live states, drops their predicted inputs and applies the frame's
     * server commands to live state. Values are evaluated at frameId - 1, the completed frame
     * before it; an unknown frame id does nothing.
     */
    public void applyPhysicalCommands(final long frameId, final IntPredicate predictedActor) {
        final Frame frame = this.history.get(frameId);
        if (frame == null) {
            return;
        }
        // Iterates a copy because the command loop below can add entries to effects.
        for (int entityId : Set.copyOf(this.effects.keySet())) {
            if (!predictedActor.test(entityId)) {
                continue;
            }
            final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
            this.effects.get(entityId).forEach((type, value) -> snapshot.put(type, new EffectSnapshot(value.effect, value.predictedFrame, value.remainingAt(frameId - 1), value.presentAt(frameId - 1))));
            frame.effects.put(entityId, snapshot);
            this.framedActors.add(entityId);
        }
        // Predicted inputs for these actors leave the frame; only server commands are reapplied
        // here.
        frame.inputs.removeIf(input -> predictedActor.test(input.entityId()));
        for (Command command : frame.commands) {
            final MovementEffect effect = command.effect;
            if (!predictedActor.test(effect.entityId())) {
                continue;
            }
            // A command restarts the effect at its full duration and present; a duration below -1
            // becomes 0, and -1 stays unbounded. E.g. duration 20 at frameId 10 gives a state
            // snapshotted at 9 with remaining 20, present through frame 29.
            this.effects.computeIfAbsent(effect.entityId(), ignored -> new EnumMap<>(MovementEffectType.class))
                .put(MovementEffectType.getByValue(effect.type()), new ReplayValue(
                    effect, -1, effect.duration() < -1 ? 0 : effect.duration(), true).snapshot(frameId - 1));
        }
    }

    /**
     * Ends an external replay by clearing the masks and dirty marks of predicted actors, so
     * pendingPhysicalFrame and replayCorrections no longer pick them up.
     */
    public void finishPhysicalReplay(final IntPredicate predictedActor) {
        this.movementMasks.removeIf(predictedActor::test);
        this.history.values().forEach(frame -> frame.dirtyActors.removeIf(predictedActor::test));
    }

    /**
     * Closes the open frame and returns the new completedFrame, the id of the frame just captured.
     */
    public long completeFrame() {
        this.capturing = null;
        return ++this.completedFrame;
    }

    /**
     * Admits a server effect. An unknown type is dropped. Otherwise old history is trimmed, and
     * the live state is replaced unless an active prediction still covers it. A command is then
     * scheduled in every case.
     */
    public void accept(final MovementEffect effect) {
        final MovementEffectType type = MovementEffectType.getByValue(effect.type());
        if (type == null) {
            return;
        }
        // inputFrame and inputTick pair a frame with a tick, which maps the history start tick to
        // a frame id. E.g. inputFrame 50, inputTick 1030 and historyStartTick 1000 give age 30 and
        // drop frames before 20. The unsigned test also skips an age that is negative or beyond
        // inputFrame.
        if (effect.inputFrame() >= 0) {
            final long age = effect.inputTick() - effect.historyStartTick();
            if (Long.compareUnsigned(age, effect.inputFrame()) <= 0) {
                final long oldestFrame = effect.inputFrame() - age;
                while (!this.history.isEmpty() && this.history.firstEntry().getKey() < oldestFrame) {
                    this.history.pollFirstEntry();
                }
            }
        }
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.computeIfAbsent(
            effect.entityId(), ignored -> new EnumMap<>(MovementEffectType.class));
        final EffectState previous = actorEffects.get(type);
        final EffectState incoming = state(effect, -1);
        final boolean knownIncomingState = effect.hasTiming();
        // forced holds only when the incoming effect carries timing and its active state at
        // completedFrame differs from the previous state's.
        final boolean forced = previous != null && knownIncomingState && previous.activeAt(this.completedFrame) != incoming.activeAt(this.completedFrame);
        // The previous state is kept only when it is an active prediction that this effect does
        // not reach. That means the clientFrame is before the predicted frame, the inputFrame is
        // before it or the server tick precedes the input tick, and activity does not flip.
        if (previous == null || previous.predictedFrame() < 0 || !previous.activeAt(this.completedFrame)
                || effect.clientFrame() >= previous.predictedFrame()
                || (effect.inputFrame() >= previous.predictedFrame() && Long.compareUnsigned(effect.serverTick(), effect.inputTick()) >= 0)
                || forced) {
            actorEffects.put(type, incoming);
        }
        // Movement is forced when the effect's presence flips with this admission.
        this.schedule(new Command(effect, (previous != null && previous.presentAt(this.completedFrame)) != incoming.activeAt(this.completedFrame)));
    }

    public boolean hasGlideBoost(int entityId) {
        return hasEffect(entityId, MovementEffectType.GLIDE_BOOST);
    }

    /**
     * Same test evaluated at a caller-given completed frame instead of the current one.
     */
    public boolean hasGlideBoost(int entityId, long completedFrame) {
        final EffectState state = this.effects.getOrDefault(entityId, Map.of()).get(MovementEffectType.GLIDE_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    public boolean hasDolphinBoost(int entityId) {
        return hasEffect(entityId, MovementEffectType.DOLPHIN_BOOST);
    }

    public boolean hasDolphinBoost(int entityId, long completedFrame) {
        final EffectState state = this.effects.getOrDefault(entityId, Map.of()).get(MovementEffectType.DOLPHIN_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    /**
     * Uses presence rather than remaining time, so the doubling lasts through the marker frame
     * even when remaining has reached 0; not swimming or no dolphin boost gives 1.
     */
    public float swimSpeedMultiplier(int entityId, boolean swimming, long completedFrame) {
        final EffectState state = this.effects.getOrDefault(entityId, Map.of()).get(MovementEffectType.DOLPHIN_BOOST);
        return swimming && state != null && state.presentAt(completedFrame) ? 2f : 1f;
    }

    public boolean hasGeyserBoost(int entityId) {
        return hasEffect(entityId, MovementEffectType.GEYSER_BOOST);
    }

    public boolean hasGeyserBoost(int entityId, long completedFrame) {
        final EffectState state = this.effects.getOrDefault(entityId, Map.of()).get(MovementEffectType.GEYSER_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    /**
     * Predicts for the frame after completedFrame, the frame being captured.
     */
    public void predictGeyserBoost(int entityId) {
        this.predictGeyserBoost(entityId, this.completedFrame + 1);
    }

    public void predictGeyserBoost(int entityId, long frame) {
        final long completedFrame = frame - 1;
        final MovementEffectType type = MovementEffectType.GEYSER_BOOST;
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.computeIfAbsent(entityId, ignored -> new EnumMap<>(MovementEffectType.class));
        final EffectState state = actorEffects.get(type);
        final MovementEffect previous = state == null ? null : state.effect();
        // An active boost that is unbounded or has more than 100 remaining at frame - 1 is left as
        // is, so a prediction never shortens it.
        if (state != null && state.activeAt(completedFrame) && (state.remainingAt(completedFrame) == -1 || state.remainingAt(completedFrame) > 100)) {
            return;
        }
        final MovementEffect admission = new MovementEffect(entityId, type.getValue(), 100, previous == null ? 0 : previous.serverTick(), frame, 0, -1, 0);
        // Stored with predictedFrame set to frame, so its time counts from frame rather than from
        // completedFrame.
        actorEffects.put(type, state(admission, frame, completedFrame));
        // Recording the prediction as an input of its frame lets replayCorrections reapply it when
        // replaying that frame; with no such frame it is live only.
        final Frame input = this.history.get(frame);
        if (input != null) {
            input.inputs.add(admission);
            this.framedActors.add(entityId);
        }
    }

    /**
     * Unlike the geyser case, this always overwrites the current state. Passing frame - 1 as both
     * predicted and completed frame makes counting start at frame. For frame 0 the predicted frame
     * is -1, so the state is built like a server admission.
     */
    public void predictGlideBoost(int entityId, long frame) {
        final long previousInput = frame - 1;
        final MovementEffectType type = MovementEffectType.GLIDE_BOOST;
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.computeIfAbsent(entityId, ignored -> new EnumMap<>(MovementEffectType.class));
        final EffectState state = actorEffects.get(type);
        final MovementEffect admission = new MovementEffect(entityId, type.getValue(), 20, state == null ? 0 : state.effect().serverTick(), previousInput, 0, -1, 0);
        actorEffects.put(type, state(admission, previousInput, previousInput));
        final Frame input = this.history.get(frame);
        if (input != null) {
            input.inputs.add(admission);
            this.framedActors.add(entityId);
        }
    }

    private EffectState state(final MovementEffect effect, final long predictedFrame) {
        return state(effect, predictedFrame, this.completedFrame);
    }

    /**
     * markerThrough is the last completed frame for which presentAt holds, and Long.MAX_VALUE when
     * unbounded. E.g. at completedFrame 10, a server admission with 5 remaining at frame 10 is
     * present through 15. A prediction with 5 remaining at frame 11 is present through 15 too.
     */
    private EffectState state(final MovementEffect effect, final long predictedFrame, final long completedFrame) {
        final long frame = predictedFrame < 0 ? Math.max(0, completedFrame) : completedFrame + 1;
        final int remaining = effect.remainingAt(frame);
        // Predicted grants count from the next frame, server admissions from the completed one.
        long markerThrough = remaining == -1 ? Long.MAX_VALUE : frame + remaining - (predictedFrame < 0 ? 0 : 1);
        return new EffectState(effect, predictedFrame, markerThrough, -1, 0);
    }

    /**
     * Files a command into the history frame matching the server tick at which the effect took
     * hold.
     */
    private void schedule(final Command command) {
        final MovementEffect effect = command.effect;
        // An effect without an input frame, or arriving with no history, gets no command.
        if (effect.inputFrame() < 0 || this.history.isEmpty()) {
            return;
        }
        final long oldest = this.history.firstEntry().getKey();
        // clock is the tick that completedFrame corresponds to: inputTick offset by the frames
        // elapsed since inputFrame.
        final long clock = effect.inputTick() + this.completedFrame - effect.inputFrame();
        // The server tick is clamped up to the history start tick, compared unsigned.
        final long tick = Long.compareUnsigned(effect.serverTick(), effect.historyStartTick()) < 0
            ? effect.historyStartTick() : effect.serverTick();
        // A tick ahead of the clock lands in the completed frame without a dirty mark, so it
        // triggers no replay.
        if (Long.compareUnsigned(tick, clock) > 0) {
            final Frame frame = this.history.get(this.completedFrame);
            if (frame != null) {
                this.enqueue(frame, command, false);
            }
            return;
        }
        long target;
        // An unclamped tick with a known client frame targets that frame, bounded below by the
        // oldest frame. Otherwise the tick's age behind the clock is subtracted from
        // completedFrame, falling back to the oldest frame when the age reaches past it. E.g.
        // completedFrame 40, inputFrame 38 and inputTick 500 give clock 502; tick 499 with no
        // client frame gives age 3 and target 37.
        if (tick == effect.serverTick() && effect.clientFrame() >= 0) {
            target = Math.max(oldest, effect.clientFrame());
        } else {
            final long age = clock - tick;
            target = Long.compareUnsigned(age, this.completedFrame - oldest) >= 0
                ? oldest : this.completedFrame - age;
        }
        // The command goes into the frame after target, so replay applies it after that frame's
        // starting snapshot; in the example, frame 38.
        final Frame frame = this.history.get(target + 1);
        if (frame != null) {
            this.enqueue(frame, command, true);
        } else if (target + 1 == this.completedFrame + 1) {
            // The next frame has not begun yet; hold the command until beginFrame creates it.
            this.pending.add(command);
        }
    }

    /**
     * Dirty commands mark the entity for replay from this frame. Commands that flip presence also
     * add it to movementMasks, without which replayCorrections skips it.
     */
    private void enqueue(final Frame frame, final Command command, final boolean dirty) {
        frame.commands.add(command);
        this.framedActors.add(command.effect.entityId());
        if (dirty) {
            frame.dirtyActors.add(command.effect.entityId());
        }
        if (command.forcesMovement) {
            this.movementMasks.add(command.effect.entityId());
        }
    }

    /**
     * Rebuilds the live states of each masked entity by replaying from its earliest dirty frame; a
     * masked entity with no dirty frame keeps its mask.
     */
    public void replayCorrections() {
        if (this.history.isEmpty()) {
            return;
        }
        for (int entityId : Set.copyOf(this.movementMasks)) {
            // History iterates oldest first, so this finds the earliest dirty frame.
            final Long dirty = this.history.values().stream().filter(frame -> frame.dirtyActors.contains(entityId)).map(frame -> frame.id).findFirst().orElse(null);
            if (dirty == null) {
                continue;
            }
            final Map<MovementEffectType, EffectState> states = this.effects.computeIfAbsent(entityId, ignored -> new EnumMap<>(MovementEffectType.class));
            // Start from the values captured at the first dirty frame, then replay every retained
            // frame's commands and inputs up to the current frame.
            final Map<MovementEffectType, ReplayValue> values = new EnumMap<>(MovementEffectType.class);
            final Map<MovementEffectType, EffectSnapshot> restored = this.history.get(dirty).effects.get(entityId);
            if (restored != null) {
                restored.forEach((type, value) -> values.put(type, value.restore()));
            }
            for (Frame frame : this.history.values()) {
                if (frame.id < dirty) {
                    continue;
                }
                // Each later frame's snapshot is rewritten with the replayed values before its own
                // commands apply, matching what beginFrame records.
                if (frame.id != dirty) {
                    final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
                    values.forEach((type, value) -> snapshot.put(type, value.capture()));
                    frame.effects.put(entityId, snapshot);
                    this.framedActors.add(entityId);
                }
                for (Command command : frame.commands) {
                    if (command.effect.entityId() != entityId) {
                        continue;
                    }
                    final MovementEffect effect = command.effect;
                    // Commands restart the effect by the same duration rule as
                    // applyPhysicalCommands.
                    values.put(MovementEffectType.getByValue(effect.type()), new ReplayValue(
                        effect, -1, effect.duration() < -1 ? 0 : effect.duration(), true));
                }
                for (MovementEffect input : frame.inputs) {
                    if (input.entityId() != entityId) {
                        continue;
                    }
                    // Inputs restore the prediction with its remaining time at this frame and its
                    // client frame as predicted frame.
                    values.put(MovementEffectType.getByValue(input.type()), new ReplayValue(
                        input, input.clientFrame(), input.remainingAt(frame.id), true));
                }
                // The open frame, id completedFrame + 1, is not counted down. countdown decrements
                // remaining until 0, then on the next call clears presence; -1 never changes. E.g.
                // remaining 2 becomes 1, then 0, then absent.
                if (frame.id <= this.completedFrame) {
                    values.values().forEach(ReplayValue::countdown);
                }
                frame.dirtyActors.remove(entityId);
            }
            states.clear();
            // Final states are anchored at completedFrame, so later remainingAt calls subtract the
            // frames elapsed since then.
            values.forEach((type, value) -> states.put(type, value.snapshot(this.completedFrame)));
            this.movementMasks.remove(entityId);
        }
    }

    private boolean hasEffect(int entityId, MovementEffectType type) {
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.get(entityId);
        final EffectState state = actorEffects == null ? null : actorEffects.get(type);
        return state != null && state.activeAt(this.completedFrame);
    }

    /**
     * Removes every entity the predicate rejects from live state, masks and held commands. Frames
     * are purged only of entities listed in framedActors.
     */
    public void retainEntities(final IntPredicate present) {
        this.effects.keySet().removeIf(entityId -> !present.test(entityId));
        this.movementMasks.removeIf(entityId -> !present.test(entityId));
        this.pending.removeIf(command -> !present.test(command.effect.entityId()));
        final Set<Integer> departed = new HashSet<>();
        // departed collects each removed entity; an entity never added to framedActors has no
        // frame data to purge.
        this.framedActors.removeIf(entityId -> !present.test(entityId) && departed.add(entityId));
        if (departed.isEmpty()) {
            return;
        }
        for (Frame frame : this.history.values()) {
            frame.effects.keySet().removeAll(departed);
            frame.commands.removeIf(command -> departed.contains(command.effect.entityId()));
            frame.inputs.removeIf(input -> departed.contains(input.entityId()));
            frame.dirtyActors.removeAll(departed);
        }
    }

    /**
     * Resets everything, including the frame counter, so the next frame opened is 0 again.
     */
    public void clear() {
        this.resetHistory();
        this.completedFrame = -1;
    }

    /**
     * Drops all state but keeps completedFrame, so frame ids keep increasing.
     */
    public void resetHistory() {
        this.effects.clear();
        this.history.clear();
        this.pending.clear();
        this.movementMasks.clear();
        this.framedActors.clear();
        this.capturing = null;
    }

    /**
     * Immutable, comparable capture of one entity's live states; equality is that of the copied
     * map, whose EffectState records compare by component.
     */
    public static final class EffectValues {

        private final Map<MovementEffectType, EffectState> values;

        private EffectValues(final Map<MovementEffectType, EffectState> values) {
            this.values = Map.copyOf(values);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof EffectValues snapshot && this.values.equals(snapshot.values);
        }

        @Override
        public int hashCode() {
            return this.values.hashCode();
        }
    }

    /**
     * One effect as of a frame's start; restore turns it into a mutable replay value.
     */
    private record EffectSnapshot(MovementEffect effect, long predictedFrame, int remaining, boolean present) {

        private ReplayValue restore() {
            return new ReplayValue(this.effect, this.predictedFrame, this.remaining, this.present);
        }
    }

    /**
     * forcesMovement is true when admitting the effect flipped its presence.
     */
    private record Command(MovementEffect effect, boolean forcesMovement) {
    }

    /**
     * snapshotFrame is -1 for states timed by their effect, and for replayed states it is the
     * frame at which remaining was taken.
     */
    private record EffectState(MovementEffect effect, long predictedFrame, long markerThroughFrame,
                               long snapshotFrame, int remaining) {
        /**
         * Replayed states subtract the frames elapsed since snapshotFrame, floored at 0, with -1
         * meaning unbounded; e.g. remaining 5 at frame 10 gives 2 at 13 and 0 at 20. Other states
         * ask the effect itself, at completedFrame for server admissions and at the next frame for
         * predictions.
         */
        private int remainingAt(final long completedFrame) {
            if (this.snapshotFrame >= 0) {
                return this.remaining == -1 ? -1
                    : (int) Math.max(0, this.remaining - (completedFrame - this.snapshotFrame));
            }
            final long frame = this.predictedFrame < 0 ? Math.max(0, completedFrame) : completedFrame + 1;
            return this.effect.remainingAt(frame);
        }

        /**
         * Active means time remains or it is unbounded. presentAt uses the marker instead: a
         * replayed state with 5 remaining at frame 10 is present but not active at 15.
         */
        private boolean activeAt(final long completedFrame) {
            final int remaining = remainingAt(completedFrame);
            return remaining == -1 || remaining > 0;
        }

        private boolean presentAt(final long completedFrame) {
            return completedFrame <= this.markerThroughFrame;
        }
    }

    /**
     * One history entry: entity snapshots taken at its start, server commands filed into it,
     * predicted inputs made for it, and the entities whose replay must start here.
     */
    private static final class Frame {

        private final long id;
        private final Map<Integer, Map<MovementEffectType, EffectSnapshot>> effects = new HashMap<>();
        private final List<Command> commands = new ArrayList<>();
        private final List<MovementEffect> inputs = new ArrayList<>();
        private final Set<Integer> dirtyActors = new HashSet<>();

        private Frame(final long id) {
            this.id = id;
        }
    }

    /**
     * Mutable effect value stepped frame by frame during replay.
     */
    private static final class ReplayValue {

        private final MovementEffect effect;
        private final long predictedFrame;
        private int remaining;
        private boolean present;

        private ReplayValue(final MovementEffect effect, final long predictedFrame,
                            final int remaining, final boolean present) {
            this.effect = effect;
            this.predictedFrame = predictedFrame;
            this.remaining = remaining;
            this.present = present;
        }

        private EffectSnapshot capture() {
            return new EffectSnapshot(this.effect, this.predictedFrame, this.remaining, this.present);
        }

        private void countdown() {
            if (this.remaining > 0) {
                this.remaining--;
            } else if (this.remaining == 0) {
                this.present = false;
            }
        }

        /**
         * Turns the value into a live state anchored at frame. The marker is frame - 1 when
         * absent, Long.MAX_VALUE when unbounded, and frame + remaining otherwise.
         */
        private EffectState snapshot(final long frame) {
            final long markerThrough = !this.present ? frame - 1
                : this.remaining == -1 ? Long.MAX_VALUE : frame + this.remaining;
            return new EffectState(this.effect, this.predictedFrame, markerThrough, frame, this.remaining);
        }
    }
}
