/*
 * Holds the thread-local state that lets client physics run live while being recorded and later
 * run again from the recorded values. enter opens a scope for one thread with a level, connection
 * and predicted actors, and the returned Scope ends it on its first close only. Outside a scope,
 * PhysicalStep.record runs live code while the hooks capture input polls, item use, food
 * eligibility and collision snapshots into the step. Inside a scope, PhysicalStep.replay binds the
 * step, so the same hooks return those recorded values plus the equipment and camera captured at
 * construction. Permissions, game mode, player mode and actor metadata are overridden once
 * restored.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerModeMessage;

public final class PhysicalReplayContext {
    /**
     * Scope state for this thread; enter allows only one at a time per thread.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
    /**
     * Number of open scopes across threads; current() returns null without reading the
     * thread-local when it is zero.
     */
    private static final AtomicInteger ACTIVE = new AtomicInteger();
    /**
     * Step being recorded on this thread; record saves and restores any outer step.
     */
    private static final ThreadLocal<PhysicalStep> RECORDING = new ThreadLocal<>();

    private PhysicalReplayContext() {
    }

    /**
     * Throws if this thread already has a scope. The returned close runs its cleanup only on the
     * first call, so closing twice cannot decrement the counter twice.
     */
    public static Scope enter(Level level, Connection connection, Set<Entity> predictedActors) {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("Physical replay is already running");
        }
        CURRENT.set(new State(level, connection, predictedActors));
        ACTIVE.incrementAndGet();

        AtomicBoolean open = new AtomicBoolean(true);
        return () -> {
            if (!open.getAndSet(false)) {
                return;
            }
            CURRENT.remove();
            ACTIVE.decrementAndGet();
        };
    }

    private static State current() {
        return ACTIVE.get() == 0 ? null : CURRENT.get();
    }

    public static boolean replaying() {
        return current() != null;
    }

    /**
     * A step's predicted set matches actors by reference.
     */
    public static boolean predicts(Entity actor) {
        State state = current();
        // While a step replays, its own predicted actors apply instead of the scope's.
        return state != null && (state.step == null ? state.actors : state.step.predictedActors).contains(actor);
    }

    /**
     * Reads only the thread-local, so unlike replaying it can be true inside record with no scope
     * open.
     */
    public static boolean recording() {
        return RECORDING.get() != null;
    }

    /**
     * Only traffic on the scope's own connection, compared by reference, is reported as
     * suppressed.
     */
    public static boolean suppressesNetwork(Connection connection) {
        State state = current();
        return state != null && state.connection == connection;
    }

    /**
     * The live value passes through until a restore call has stored a non-null override.
     */
    public static PlayerInputPermissions permissions(PlayerInputPermissions live) {
        State state = current();
        return state == null || state.permissions == null ? live : state.permissions;
    }

    /**
     * Precondition: must run inside a scope on this thread, since CURRENT.get() is used directly;
     * the same holds for the other restore and set calls that read it.
     */
    public static void restorePermissions(PlayerInputPermissions value) {
        CURRENT.get().permissions = value;
    }

    public static GameType gameMode(GameType live) {
        State state = current();
        return state == null || state.gameMode == null ? live : state.gameMode;
    }

    /**
     * The override applies only to the local client player; any other player gets the live mode.
     */
    public static GameType gameMode(Player player, GameType live) {
        State state = current();
        return state == null
            || state.gameMode == null
            || player != Minecraft.getInstance().player
            ? live
            : state.gameMode;
    }

    public static void restoreGameMode(GameType value) {
        CURRENT.get().gameMode = value;
    }

    /**
     * A separate flag marks the value as restored, so a restored null still overrides the live
     * state.
     */
    public static PlayerModeMessage.State playerMode(PlayerModeMessage.State live) {
        State state = current();
        return state == null || !state.playerModeSet ? live : state.playerMode;
    }

    public static void restorePlayerMode(PlayerModeMessage.State value) {
        State state = current();
        state.playerMode = value;
        state.playerModeSet = true;
    }

    /**
     * Outside a replayed step the live camera is returned; inside one, the camera captured when
     * the step was built.
     */
    public static Entity camera(Entity liveCamera) {
        State state = current();
        return state == null || state.step == null ? liveCamera : state.step.camera;
    }

    /**
     * Stored only while recording; a later use for the same actor replaces the earlier one.
     */
    public static void recordItemUse(Entity actor, PhysicalItemUse use) {
        PhysicalStep recording = RECORDING.get();
        if (recording != null) recording.itemUse.put(actor, use);
    }

    /**
     * Because containsKey is checked, a recorded null counts as recorded and is returned; an actor
     * with no entry throws.
     */
    public static PhysicalItemUse itemUse(Entity actor) {
        State state = current();
        if (state == null || state.step == null || !state.step.itemUse.containsKey(actor)) {
            throw new IllegalStateException("Historical physics requested unrecorded item-use input");
        }
        return state.step.itemUse.get(actor);
    }

    /**
     * Captures hasEnoughFood at recording time, keyed by the FoodData instance.
     */
    public static void recordFoodEligibility(FoodData food) {
        PhysicalStep recording = RECORDING.get();
        if (recording != null) recording.foodEligibility.put(food, food.hasEnoughFood());
    }

    /**
     * Outside a replayed step the live flag is used; inside one, a missing entry throws instead of
     * falling back.
     */
    public static boolean foodEligibility(FoodData food, boolean live) {
        State state = current();
        if (state == null || state.step == null) return live;
        Boolean eligible = state.step.foodEligibility.get(food);
        if (eligible == null) throw new IllegalStateException("Historical physics requested unrecorded food eligibility");
        return eligible;
    }

    /**
     * Null means no override: outside a replayed step, or for an actor not captured when the step
     * was built. Every slot was filled at construction, and a copy is returned so replayed physics
     * cannot alter the stored snapshot.
     */
    public static ItemStack equipment(LivingEntity actor, EquipmentSlot slot) {
        State state = current();
        if (state == null || state.step == null) return null;
        Map<EquipmentSlot, ItemStack> equipment = state.step.equipment.get(actor);
        return equipment == null ? null : equipment.get(slot).copy();
    }

    public static void frame(long frame) {
        CURRENT.get().frame = frame;
    }

    /**
     * During a scope the frame before the current one counts as completed; e.g. after frame(10)
     * this returns 9, and before any frame call the initial -1 gives -2.
     */
    public static long completedFrame(long liveFrame) {
        State state = current();
        return state == null ? liveFrame : state.frame - 1L;
    }

    /**
     * Returns the step's recorded game time only for the scope's level during a replayed step;
     * null means the live time applies.
     */
    public static Long gameTime(Level level) {
        State state = current();
        return state != null && state.level == level && state.step != null ? Long.valueOf(state.step.gameTime) : null;
    }

    /**
     * A restored entry for the UUID wins; otherwise the supplier is called, so live metadata is
     * computed only when needed.
     */
    public static NativeActorMessage.Snapshot actor(
        UUID uuid,
        Supplier<NativeActorMessage.Snapshot> live
    ) {
        State state = current();
        return state != null && state.metadata.containsKey(uuid)
            ? state.metadata.get(uuid)
            : live.get();
    }

    public static void actor(UUID uuid, NativeActorMessage.Snapshot value) {
        CURRENT.get().metadata.put(uuid, value);
    }

    /**
     * Inside a scope, caches exist only for actors predicted by the bound step. They are created
     * once per actor per replay, seeded with the actor's current position and the snapshot taken
     * when recording ended. While recording, a cache starts with no snapshot. A scope takes
     * precedence, so with a scope open and no step bound the result is null even during recording.
     */
    public static PhysicalCollisionCache collisions(Entity actor) {
        State state = current();
        if (state != null) {
            if (state.step == null || !state.step.predictedActors.contains(actor)) return null;
            return state.collisions.computeIfAbsent(actor, entity -> new PhysicalCollisionCache(
                PhysicalCollisions.position(entity.position()),
                // Historical queries start from the snapshot recorded for this actor.
                state.step.collisionInputs.get(entity)
            ));
        }
        PhysicalStep recording = RECORDING.get();
        if (recording != null && recording.predictedActors.contains(actor)) {
            return recording.collisions.computeIfAbsent(actor, entity -> new PhysicalCollisionCache(
                PhysicalCollisions.position(entity.position()),
                null
            ));
        }
        return null;
    }

    /**
     * Returns false, leaving the poll to the caller, when no step is active or the vehicle is not
     * predicted. A second early poll of the same input before its regular poll does nothing but
     * still returns true.
     */
    public static boolean pollBeforeVehicle(
        Entity vehicle,
        ClientInput input,
        Runnable livePoll
    ) {
        PhysicalStep step = inputStep();
        if (step == null || !step.predictedActors.contains(vehicle)) return false;
        // The early poll stands in for the next regular poll of the same input.
        if (step.earlyInputs.add(input)) pollValue(input, livePoll);
        return true;
    }

    /**
     * After an early poll of this input, exactly one regular poll is skipped, which consumes the
     * mark.
     */
    public static void poll(ClientInput input, Runnable livePoll) {
        PhysicalStep step = inputStep();
        if (step == null || !step.earlyInputs.remove(input)) pollValue(input, livePoll);
    }

    /**
     * A scope's step, even when null, wins over the recording step, so with a scope open and no
     * step bound, early polling is off.
     */
    private static PhysicalStep inputStep() {
        State state = current();
        return state != null ? state.step : RECORDING.get();
    }

    /**
     * Replay hands out recorded polls in order, one per call; e.g. with three recorded, a fourth
     * call throws. Recording runs the live poll first and captures the input afterwards.
     */
    private static void pollValue(ClientInput input, Runnable livePoll) {
        State state = current();
        if (state != null) {
            if (state.step == null || state.poll >= state.step.inputs.size()) {
                throw new IllegalStateException("Historical physics requested an unrecorded input poll");
            }
            state.step.inputs.get(state.poll++).restore(input);
        } else {
            livePoll.run();
            PhysicalStep recording = RECORDING.get();
            if (recording != null) recording.inputs.add(PhysicalInput.capture(input));
        }
    }

    /**
     * Redeclares close without a checked exception, so try-with-resources needs no catch.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * One tick of physics: the live runnable, the runnable used for replay (the same one unless
     * given), the predicted actors, the camera, and everything captured during recording that
     * replay reads back.
     */
    public static final class PhysicalStep {
        private final long gameTime;
        private final Runnable run;
        private final Runnable historical;
        private final Set<Entity> predictedActors;
        private final Entity camera;
        private final Map<Entity, PhysicalItemUse> itemUse = new IdentityHashMap<>();
        private final Map<FoodData, Boolean> foodEligibility = new IdentityHashMap<>();
        private final Map<LivingEntity, Map<EquipmentSlot, ItemStack>> equipment = new IdentityHashMap<>();
        private final List<PhysicalInput> inputs = new ArrayList<>();
        private final Set<ClientInput> earlyInputs = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Map<Entity, PhysicalCollisionCache.Snapshot> collisionInputs =
            new IdentityHashMap<>();
        private final Map<Entity, PhysicalCollisionCache> collisions = new IdentityHashMap<>();

        public PhysicalStep(
            long gameTime,
            Set<Entity> predictedActors,
            Entity camera,
            Iterable<Entity> actors,
            Runnable run
        ) {
            this(gameTime, predictedActors, camera, actors, run, run);
        }

        public PhysicalStep(
            long gameTime,
            Set<Entity> predictedActors,
            Entity camera,
            Iterable<Entity> actors,
            Runnable run,
            Runnable historical
        ) {
            this.gameTime = gameTime;
            this.run = run;
            this.historical = historical;
            // Copied into an identity-based, unmodifiable set, so later changes to the caller's
            // set have no effect and actors match by reference.
            Set<Entity> owned = Collections.newSetFromMap(new IdentityHashMap<>());
            owned.addAll(predictedActors);
            this.predictedActors = Collections.unmodifiableSet(owned);
            this.camera = camera;
            // Equipment is snapshotted now for each living actor in every slot, with each stack
            // copied.
            actors.forEach(actor -> {
                if (!(actor instanceof LivingEntity living)) return;
                Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    equipment.put(slot, living.getItemBySlot(slot).copy());
                }
                this.equipment.put(living, equipment);
            });
        }

        /**
         * Runs the live code with this step as the recording target. Even if run throws, the
         * finally clears leftover early-poll marks and turns each collision cache into the
         * snapshot that replay seeds from.
         */
        public void record() {
            PhysicalStep previous = RECORDING.get();
            RECORDING.set(this);
            try {
                run.run();
            } finally {
                earlyInputs.clear();
                collisions.forEach((actor, cache) ->
                    collisionInputs.put(actor, cache.snapshot())
                );
                collisions.clear();
                if (previous == null) {
                    RECORDING.remove();
                } else {
                    RECORDING.set(previous);
                }
            }
        }

        /**
         * Must be called inside a scope. It binds this step, resets the poll cursor and the
         * scope's caches, and unbinds in finally so the hooks return live values afterwards.
         */
        public void replay() {
            State state = current();
            state.step = this;
            state.poll = 0;
            state.collisions.clear();
            try {
                historical.run();
                // Every recorded input poll must be consumed by the replay.
                if (state.poll != inputs.size()) {
                    throw new IllegalStateException("Historical physics skipped a recorded input poll");
                }
            } finally {
                earlyInputs.clear();
                state.step = null;
                state.poll = 0;
                state.collisions.clear();
            }
        }
    }

    private static final class State {
        private final Level level;
        private final Connection connection;
        private final Set<Entity> actors;
        /**
         * Actor metadata restored during the scope, keyed by UUID; entries persist across steps.
         */
        private final Map<UUID, NativeActorMessage.Snapshot> metadata = new HashMap<>();
        private PlayerInputPermissions permissions;
        private GameType gameMode;
        private PlayerModeMessage.State playerMode;
        private boolean playerModeSet;
        /**
         * -1 until frame() is first called.
         */
        private long frame = -1L;
        private PhysicalStep step;
        /**
         * Collision caches for the bound step, created lazily and cleared around each replay.
         */
        private final Map<Entity, PhysicalCollisionCache> collisions = new IdentityHashMap<>();
        /**
         * Index of the next recorded input poll to hand out during replay.
         */
        private int poll;

        private State(Level level, Connection connection, Set<Entity> actors) {
            this.level = level;
            this.connection = connection;
            this.actors = actors;
        }
    }
}
