/*
 * Records the local player's client-side physics, and that of a boat or horse the player controls,
 * into a bounded per-frame history. Server corrections, motion commands, mode changes and
 * attribute updates stamped with past timing can then be placed at the frame they belong to, and
 * the history replayed from there. All state lives in one static Session tied to a player, level
 * and connection, and it is rebuilt when any of those changes. Each frame follows the same order:
 * begin opens it, and prepareFrame runs once to prune actors, refresh vehicle control, schedule
 * queued commands, replay and run live commands. Tick and mount hooks then record steps, and
 * complete closes the frame.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalActorState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalGraphState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalMovementCorrection;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayHistory;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.MovementCorrectionTiming;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.PlayerUpdateTiming;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;

public final class BedrockPhysicalReplay {
    /**
     * Serves as the history capacity and as the pruning window: at frame 5000, an actor last seen
     * before frame 4001 is dropped from tracking.
     */
    private static final int HISTORY_CAPACITY = 1_000;
    /**
     * Null whenever there is no usable local player. sessionFor replaces it when the player, level
     * or connection instance differs, which discards all recorded history and queued commands.
     */
    private static Session session;

    private BedrockPhysicalReplay() {
    }

    /**
     * If the player is not the client's current, connected player, the session is cleared instead
     * and no frame opens.
     */
    public static void begin(LocalPlayer player, long frame) {
        final Session current = sessionFor(Minecraft.getInstance(), player);
        if (current != null) current.begin(frame);
    }

    /**
     * Identity comparisons are used throughout, so a new LocalPlayer, level or connection object
     * always yields a fresh Session even if it looks equivalent.
     */
    private static Session sessionFor(Minecraft client, LocalPlayer player) {
        if (!currentPlayer(client, player)) {
            clear();
            return null;
        }
        if (
            session == null
                || session.player != player
                || session.level != player.level()
                || session.player.connection != player.connection
        ) {
            session = new Session(player);
        }
        return session;
    }

    /**
     * Requires the player to be the client's own player, on the client's current connection and
     * level, with the network connection still open.
     */
    private static boolean currentPlayer(Minecraft client, LocalPlayer player) {
        return player != null
            && client.player == player
            && client.getConnection() == player.connection
            && client.level == player.level()
            && player.connection.getConnection().isConnected();
    }

    /**
     * Always drops the whole session, so pending commands and history are lost. Only a positive
     * id, with a valid current player, also marks teleport travel; zero or a negative id just
     * clears.
     */
    public static void teleport(int teleportId) {
        clear();
        final Minecraft client = Minecraft.getInstance();
        if (teleportId > 0 && currentPlayer(client, client.player)) {
            ((IBedrockTeleportTravel) client.player).viaFabricPlusBedrock$teleportTravel().markTeleported();
        }
    }

    /**
     * Does nothing unless the session belongs to this level. prepareFrame itself returns early
     * when no frame is open or the frame is already prepared.
     */
    public static void preparePhysics(ClientLevel level) {
        if (session != null && session.level == level) session.prepareFrame();
    }

    /**
     * Prepares the frame first, so a frame with no physics still admits external steps and
     * schedules commands. It then closes the frame and empties the per-frame actor sets, so the
     * next frame collects its participants afresh.
     */
    public static void complete(long frame) {
        if (session == null) return;
        session.prepareFrame();
        session.history.complete(frame);
        session.openFrame = false;
        session.frameActors.clear();
        session.frameMembers.clear();
    }

    /**
     * Raising the lease makes every scheduled correction or vehicle motion that captured the old
     * lease fail its applicability test.
     */
    public static void controlChanged() {
        if (session != null) session.controlLease++;
    }

    /**
     * Unlike motion, this never creates a session; the correction is only queued and is placed
     * into history at the next prepareFrame.
     */
    public static void correct(PlayerCorrection correction) {
        final Minecraft client = Minecraft.getInstance();
        if (
            session != null
                && client.player == session.player
                && client.level == session.level
                && client.getConnection() == session.player.connection
                && session.player.connection.getConnection().isConnected()
        ) session.commands.add(new Correction(correction));
    }

    /**
     * Goes through sessionFor, so a missing or stale session is created here. The motion is
     * applied at once and also queued for history placement.
     */
    public static void motion(ActorMotionCommand command) {
        final Minecraft client = Minecraft.getInstance();
        final Session current = sessionFor(client, client.player);
        if (current != null) current.receiveMotion(command);
    }

    /**
     * A message without timing becomes a snapshot restore step; one with timing is queued for
     * placement at its frame.
     */
    public static void mode(PlayerModeMessage message) {
        final Minecraft client = Minecraft.getInstance();
        if (
            session == null
                || client.player != session.player
                || client.level != session.level
                || client.getConnection() != session.player.connection
                || !session.player.connection.getConnection().isConnected()
        ) return;
        if (message.timing() == null) modeSnapshot(message);
        else session.commands.add(new Mode(message));
    }

    /**
     * Stores the timing for the very next update call that targets the player, which consumes it.
     */
    public static void updateTiming(PlayerUpdateTiming timing) {
        final Minecraft client = Minecraft.getInstance();
        if (
            session == null
                || client.player != session.player
                || client.level != session.level
                || client.getConnection() != session.player.connection
                || !session.player.connection.getConnection().isConnected()
        ) return;
        session.updateTiming = timing;
    }

    /**
     * The snapshots are copied now, and the lambda applies them only if update accepts the change
     * with matching timing.
     */
    public static void attributes(net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket packet) {
        final List<net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket.AttributeSnapshot> values = List.copyOf(packet.getValues());
        update(packet.getEntityId(), player -> applyAttributes(player, values));
    }

    /**
     * Any stored timing is consumed by the first update for the player's id, matching or not. If
     * it is absent or names another entity, uuid or lifetime, the change is dropped and never run.
     */
    public static void update(int entityId, Consumer<LocalPlayer> change) {
        if (session == null || entityId != session.player.getId()) return;
        final PlayerUpdateTiming timing = session.updateTiming;
        session.updateTiming = null;
        if (
            timing != null
                && timing.entityId() == session.player.getId()
                && timing.uuid().equals(session.player.getUUID())
                && Objects.equals(BedrockActorState.liveLifetime(session.player.getUUID()), timing.lifetime())
        ) {
            final LocalPlayer player = session.player;
            session.commands.add(new Update(timing, () -> change.accept(player)));
        }
    }

    /**
     * Attributes the actor lacks are skipped. For the rest, the base value is set, all existing
     * modifiers are removed, and the snapshot's modifiers are added back as transient ones.
     */
    static void applyAttributes(
        LivingEntity actor,
        List<net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket.AttributeSnapshot> values
    ) {
        for (final var value : values) {
            final AttributeInstance attribute = actor.getAttributes().getInstance(value.attribute());
            if (attribute == null) continue;
            attribute.setBaseValue(value.base());
            attribute.removeModifiers();
            value.modifiers().forEach(attribute::addTransientModifier);
        }
    }

    /**
     * Inside an open, prepared frame, the restore goes into that frame's history so replays repeat
     * it. Otherwise it waits in external and is admitted at the start of the next prepared frame.
     */
    public static void modeSnapshot(PlayerModeMessage message) {
        final Minecraft client = Minecraft.getInstance();
        if (
            session == null
                || client.player != session.player
                || client.level != session.level
                || client.getConnection() != session.player.connection
                || !session.player.connection.getConnection().isConnected()
        ) return;
        final LocalPlayer player = session.player;
        final Runnable restore = () -> BedrockPlayerModes.restoreUpdate(player, message);
        if (session.openFrame && session.prepared) session.history.record(restore);
        else session.external.add(restore);
    }

    /**
     * positionSync is set by applied corrections, modes and motions. Clearing it before sending
     * means one full position packet per set flag, plus a vehicle packet when the player controls
     * a locally authoritative root vehicle.
     */
    public static void synchronizeCorrectedPosition(LocalPlayer player) {
        if (session == null || session.player != player || !session.positionSync) return;
        session.positionSync = false;
        player.connection.send(new ServerboundMovePlayerPacket.PosRot(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), player.onGround(), player.horizontalCollision));
        final Entity vehicle = player.getRootVehicle();
        if (vehicle != player && vehicle.getControllingPassenger() == player && vehicle.isLocalInstanceAuthoritative())
            player.connection.send(ServerboundMoveVehiclePacket.fromEntity(vehicle));
    }

    public static boolean active() {
        return session != null && session.openFrame;
    }

    public static void clear() {
        session = null;
    }

    /**
     * During a replay, the replay itself drives ticks, so they run directly. Otherwise only the
     * player's root is recorded: the player itself, or a boat or horse it controls with local
     * authority. Every other tick runs live.
     */
    public static void rootTick(ClientLevel level, Entity actor, Runnable tick) {
        if (PhysicalReplayContext.replaying()) {
            tick.run();
            return;
        }
        if (
            session == null
                || session.level != level
                || actor != session.player.getRootVehicle()
                || (
                actor != session.player
                    && ((!(actor instanceof AbstractBoat) && !(actor instanceof AbstractHorse)) || actor.getControllingPassenger() != session.player || !actor.isLocalInstanceAuthoritative())
            )
        ) {
            tick.run();
            return;
        }
        session.record(tick);
    }

    /**
     * During a replay, only passengers the context predicts tick; others are skipped. Outside a
     * replay, the vehicle's state is captured before recording, so a replayed passenger tick
     * starts from the vehicle as observed live.
     */
    public static void passengerTick(ClientLevel level, Entity vehicle, Entity passenger, Runnable tick) {
        if (PhysicalReplayContext.replaying()) {
            if (PhysicalReplayContext.predicts(passenger)) tick.run();
            return;
        }
        // The recording check keeps a passenger tick nested inside another recorded step from
        // being recorded twice.
        if (session == null || session.level != level || passenger != session.player || PhysicalReplayContext.recording()) {
            tick.run();
            return;
        }
        session.trackVehicle(vehicle);
        final PhysicalActorState observation = PhysicalActorState.capture(vehicle);
        session.record(() -> {
            if (PhysicalReplayContext.replaying()) observation.restore();
            tick.run();
        });
    }

    /**
     * Handles a change to a vehicle's passenger list when the vehicle is tracked, carries the
     * player, or gains the player as a passenger. The step is admitted with a live and a
     * historical runnable.
     */
    public static void passengers(ClientLevel level, Entity vehicle, List<Entity> passengers, Runnable live) {
        if (session == null || session.level != level || !session.relevant(vehicle, passengers)) {
            live.run();
            return;
        }
        session.trackVehicle(vehicle);
        // An identity-based set, so entities are compared by instance, matching how the session
        // tracks actors.
        final Set<Entity> involved = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        involved.add(vehicle);
        involved.addAll(vehicle.getPassengers());
        involved.addAll(passengers);
        // Iterates a copy because the set grows while looping. Only one level of vehicles above
        // the involved entities is added.
        for (final Entity passenger : List.copyOf(involved)) if (passenger.getVehicle() != null) involved.add(passenger.getVehicle());
        session.trackMembers(involved);
        // Only uncontrolled entities that are the vehicle itself or carry passengers are
        // snapshotted. Their states are restored before remounting in the historical runnable.
        final List<PhysicalActorState> observations = involved.stream()
            .filter(actor -> actor != session.player && actor.getControllingPassenger() != session.player)
            .filter(actor -> actor == vehicle || actor.isVehicle())
            .map(PhysicalActorState::capture)
            .toList();
        final LocalPlayer player = session.player;
        final Runnable historical = () -> {
            observations.forEach(PhysicalActorState::restore);
            // Read before ejecting, so the boat yaw alignment below applies only when the player
            // was not already riding this vehicle.
            final boolean mounted = vehicle.hasIndirectPassenger(player);
            vehicle.ejectPassengers();
            for (final Entity rider : passengers) {
                rider.startRiding(vehicle, true, false);
                if (rider == player && !mounted && vehicle instanceof AbstractBoat) {
                    player.yRotO = vehicle.getYRot();
                    player.setYRot(vehicle.getYRot());
                    player.setYHeadRot(vehicle.getYRot());
                }
            }
        };
        session.admit(involved, live, historical);
    }

    /**
     * Only entities already tracked by the session are recorded, and never while replaying or
     * inside another recording. The same action serves as both the live and the historical
     * runnable.
     */
    public static void dismount(Entity actor, Runnable action) {
        if (
            PhysicalReplayContext.replaying()
                || PhysicalReplayContext.recording()
                || session == null
                || !session.allActors().contains(actor)
        ) {
            action.run();
            return;
        }
        final Set<Entity> involved = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        involved.add(actor);
        if (actor.getVehicle() != null) involved.add(actor.getVehicle());
        session.trackMembers(involved);
        session.admit(involved, action, action);
    }

    /**
     * The cases are checked in order. Motion applied by receiveMotion runs unrecorded. During a
     * replay, only predicted actors move. Untracked actors or nested recordings run live. In a
     * prepared open frame, the step is recorded with this actor alone as predicted. Otherwise it
     * is recorded now and its replay is queued as external for the next frame.
     */
    public static void motion(Entity actor, Runnable action) {
        if (session != null && session.applyingMotion) action.run();
        else if (PhysicalReplayContext.replaying()) {
            if (PhysicalReplayContext.predicts(actor)) action.run();
        } else if (session == null || !session.actors.contains(actor) || PhysicalReplayContext.recording()) action.run();
        else if (session.openFrame && session.prepared) session.record(Set.of(actor), action);
        else {
            final PhysicalReplayContext.PhysicalStep recorded = session.observe(Set.of(actor), action);
            recorded.record();
            session.external.add(recorded::replay);
        }
    }

    /**
     * Called during frame 10, the action is stored for frame 11 and recorded there by
     * applyLiveCommands. With no open frame, it runs immediately.
     */
    public static void nextWorldPhysics(LocalPlayer player, Runnable action) {
        final Session current = sessionFor(Minecraft.getInstance(), player);
        if (current != null && current.openFrame) current.nextFrame.add(new DeferredStep(current.frame + 1, action));
        else action.run();
    }

    /**
     * Outside a replay, world physics for the session's level are recorded with the default
     * predicted actors.
     */
    public static void worldPhysics(Level level, Runnable action) {
        if (session == null || session.level != level || PhysicalReplayContext.replaying()) action.run();
        else session.record(action);
    }

    /**
     * Sealed, so the switch in scheduleCommands covers every command kind without a default
     * branch.
     */
    private sealed interface Command permits Correction, Motion, Mode, Update {
    }

    private record Correction(PlayerCorrection value) implements Command {
    }

    /**
     * Keys historical commands by actor uuid and lifetime, so the history can tell whether earlier
     * corrections for the same actor life are already scheduled.
     */
    private record CorrectionGroup(UUID actor, UUID lifetime) {
    }

    private record Motion(ActorMotionCommand value) implements Command {
    }

    private record Mode(PlayerModeMessage value) implements Command {
    }

    private record Update(PlayerUpdateTiming timing, Runnable change) implements Command {
    }

    /**
     * frame is the frame during which applyLiveCommands records the action; steps for earlier
     * frames are discarded unrun.
     */
    private record DeferredStep(long frame, Runnable action) {
    }

    private static final class Session {
        private final LocalPlayer player;
        private final ClientLevel level;
        /**
         * Root vehicles the session predicts, plus the player. Actors and members are pruned when
         * their lastSeen entry expires.
         */
        private final Set<Entity> actors = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<Entity> members = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Per-frame subsets, cleared by complete, that seed frameParticipants and captureFrame.
         */
        private final Set<Entity> frameActors = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<Entity> frameMembers = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Frame number at which each tracked entity was last stamped. This map is the only source
         * used for pruning actors and members.
         */
        private final Map<Entity, Long> lastSeen = new IdentityHashMap<>();
        private final PhysicalReplayHistory<PhysicalGraphState> history;
        /**
         * Steps gathered while no prepared frame is open. They are admitted into history at the
         * next prepareFrame, then cleared.
         */
        private final List<Runnable> external = new ArrayList<>();
        private long frame;
        private boolean openFrame;
        private boolean prepared;
        private Entity controlledRoot;
        /**
         * -1 means no controlled vehicle, or a prediction context that does not describe it.
         */
        private long controlEpoch = -1;
        private long controlLease;
        private VehiclePredictionContext.Identity controlIdentity;
        /**
         * Raw server commands in arrival order, turned into history entries by scheduleCommands.
         */
        private final List<Command> commands = new ArrayList<>();
        private boolean applyingMotion;
        private boolean positionSync;
        private PlayerUpdateTiming updateTiming;
        /**
         * Runnables that must execute after any replay in the current prepareFrame.
         */
        private final List<Runnable> liveCommands = new ArrayList<>();
        private final List<DeferredStep> nextFrame = new ArrayList<>();

        private Session(LocalPlayer player) {
            this.player = player;
            level = (ClientLevel) player.level();
            actors.add(player);
            // The history gets this session's capture, recapture, restore and diff callbacks.
            // Stored states are validated against this player, and physical commands are applied
            // only for ids accepted by predicted.
            history = new PhysicalReplayHistory<>(
                HISTORY_CAPACITY,
                this::captureFrame,
                PhysicalGraphState::recapture,
                PhysicalGraphState::restore,
                (previous, next) -> next.changesSince(previous)::apply,
                state -> state.valid(this.player),
                PhysicalReplayContext::frame,
                frame -> BedrockMovementEffects.applyPhysicalCommands(frame, this::predicted)
            );
        }

        /**
         * True only for a tracked actor with this id that is the player, a boat or a horse.
         */
        private boolean predicted(int id) {
            return actors.stream().anyMatch(actor -> actor.getId() == id && (actor == player || actor instanceof AbstractBoat || actor instanceof AbstractHorse));
        }

        /**
         * A repeated begin for the same open frame keeps its prepared state. A new frame resets
         * prepared, so prepareFrame runs again.
         */
        private void begin(long frame) {
            if (openFrame && this.frame == frame) return;
            this.frame = frame;
            openFrame = true;
            prepared = false;
        }

        private void prepareFrame() {
            if (!openFrame || prepared) return;
            prepared = true;
            final long frame = this.frame;
            // The root vehicle and the riding graph are stamped before pruning, so current
            // participants are never pruned.
            final Entity root = player.getRootVehicle();
            if (root != player) trackVehicle(root);
            frameParticipants();
            // Removes entries for removed entities, entities in another level, or those not seen
            // within the capacity window. At frame 2000, a value of 1000 is dropped and 1001 is
            // kept.
            lastSeen.entrySet().removeIf(entry -> entry.getKey().isRemoved() || entry.getKey().level() != level || entry.getValue() < frame - HISTORY_CAPACITY + 1);
            actors.removeIf(actor -> !lastSeen.containsKey(actor));
            members.removeIf(actor -> !lastSeen.containsKey(actor));
            // Only a boat or horse root driven by the player with local authority counts as
            // controlled.
            final Entity controlled = (root instanceof AbstractBoat || root instanceof AbstractHorse) && root.getControllingPassenger() == player && root.isLocalInstanceAuthoritative() ? root : null;
            final var vehicleContext = BedrockVehiclePredictions.context(player);
            // The epoch stays -1 unless the prediction context's vehicle has the controlled root's
            // Java id and uuid.
            final long epoch = controlled == null || vehicleContext == null || vehicleContext.vehicle() == null || vehicleContext.vehicle().javaId() != controlled.getId() || !vehicleContext.vehicle().javaUuid().equals(controlled.getUUID()) ? -1L : vehicleContext.epoch();
            final var identity = controlled == null || epoch < 0 ? null : vehicleContext.vehicle();
            // Any change of controlled root or vehicle identity invalidates commands scheduled
            // under the previous lease.
            if (controlledRoot != controlled || !Objects.equals(controlIdentity, identity)) controlLease++;
            controlIdentity = identity;
            // On a new controlled root or epoch, the vehicle's current state is queued so this
            // frame's history starts from it.
            if (controlled != null && (controlledRoot != controlled || controlEpoch != epoch)) {
                final PhysicalActorState observation = PhysicalActorState.capture(controlled);
                external.add(observation::restore);
            }
            controlledRoot = controlled;
            controlEpoch = epoch;
            // The frame is begun before external steps are admitted and commands scheduled, so
            // both attach to this frame.
            history.begin(frame);
            history.admitExternal(external);
            external.clear();
            scheduleCommands();
            // A negative result means no pending physical effect needs an earlier frame replayed.
            final long dirty = BedrockMovementEffects.pendingPhysicalFrame(this::predicted);
            if (dirty >= 0) history.markDirty(dirty);
            if (dirty >= 0 || history.needsReplay()) {
                boolean replayed = false;
                // Captured so that a replay which toggles flying can trigger an abilities update
                // afterwards.
                final boolean flying = player.getAbilities().flying;
                if (history.needsReplay()) {
                    final Set<Entity> all = allActors();
                    final Set<Entity> predicted = predictedActors();
                    // The replay ticks every involved actor. Sync flags are saved for all of them,
                    // and full state only for the actors the client does not predict.
                    final IdentityHashMap<Entity, NetworkFlags> network = new IdentityHashMap<>();
                    final IdentityHashMap<Entity, PhysicalActorState> unowned = new IdentityHashMap<>();
                    all.forEach(actor -> {
                        network.put(actor, new NetworkFlags(actor.needsSync, actor.syncPosition, actor.syncVelocity));
                        if (!predicted.contains(actor)) unowned.put(actor, PhysicalActorState.capture(actor));
                    });
                    try (var ignored = PhysicalReplayContext.enter(level, player.connection.getConnection(), all)) {
                        replayed = history.replay();
                        if (replayed) {
                            // Relationships are captured from the replayed result and applied
                            // again after the unowned restore, so riding links from the replay
                            // win.
                            final List<PhysicalActorState> relationships = all.stream().map(PhysicalActorState::relationships).toList();
                            // Actors that are not predicted locally get their pre-replay state back.
                            unowned.values().forEach(PhysicalActorState::restore);
                            relationships.forEach(PhysicalActorState::restore);
                            BedrockMovementEffects.finishPhysicalReplay(this::predicted);
                        }
                    } finally {
                        // In the finally block, so sync flags return to their pre-replay values
                        // even when the replay throws.
                        network.forEach((actor, flags) -> {
                            actor.needsSync = flags.needsSync();
                            actor.syncPosition = flags.position();
                            actor.syncVelocity = flags.velocity();
                        });
                    }
                }
                if (replayed && flying != player.getAbilities().flying) player.onUpdateAbilities();
                // Pending effects that could not be replayed leave no usable history, so it is
                // cleared and restarted at this frame.
                if (!replayed && dirty >= 0) {
                    BedrockMovementEffects.replayValuesWithoutRetainedPhysics();
                    history.clear();
                    history.begin(frame);
                }
                // If the history holds no state before this frame after replay or clearing, the
                // frame is begun again.
                if (history.before(frame) == null) {
                    history.begin(frame);
                }
            }
            // Runs last, so live teleports and deferred steps act on the replayed state.
            applyLiveCommands();
        }

        private void applyLiveCommands() {
            liveCommands.forEach(Runnable::run);
            liveCommands.clear();
            // Only steps due exactly now are recorded; any with an older frame are removed without
            // running.
            final List<DeferredStep> due = nextFrame.stream().filter(step -> step.frame() == frame).toList();
            nextFrame.removeIf(step -> step.frame() <= frame);
            due.forEach(step -> record(step.action()));
        }

        /**
         * Handles commands in arrival order. The list is cleared even for commands that scheduling
         * rejected.
         */
        private void scheduleCommands() {
            for (final Command command : commands) {
                switch (command) {
                    case Correction correction -> scheduleCorrection(correction.value());
                    case Motion motion -> scheduleMotion(motion.value());
                    case Mode mode -> scheduleMode(mode.value());
                    case Update update -> scheduleUpdate(update.timing(), update.change());
                }
            }
            commands.clear();
        }

        /**
         * The actor must exist in this level under the same uuid and live lifetime. A vehicle
         * correction also needs the controlled root with a matching epoch and identity. A player
         * correction is dropped while the player is a passenger.
         */
        private void scheduleCorrection(PlayerCorrection correction) {
            final Entity actor = correction.entityId() == player.getId() ? player : level.getEntity(correction.entityId());
            if (
                actor == null
                    || actor.level() != level
                    || actor.isRemoved()
                    || !actor.getUUID().equals(correction.uuid())
                    || !Objects.equals(BedrockActorState.liveLifetime(actor.getUUID()), correction.lifetime())
            ) return;
            if (correction.vehicle()) {
                final var context = BedrockVehiclePredictions.context(player);
                if (actor != controlledRoot || controlIdentity == null || context == null || context.epoch() != correction.vehicleEpoch() || !controlIdentity.javaUuid().equals(correction.uuid())
                    || !controlIdentity.lifetime().equals(correction.lifetime())) return;
            } else if (actor != player || player.isPassenger()) return;
            // A null placement means the timing falls outside the frames the history still holds,
            // and the correction is dropped.
            final MovementCorrectionTiming.Placement placement = correction.timing().locate(history.oldestFrame(), history.completedFrame());
            if (placement == null) return;
            final PhysicalGraphState frame = history.before(placement.frame());
            final PhysicalActorState target = frame == null ? null : frame.correctionTarget(actor, player, correction, controlLease);
            if (target == null) return;
            final CorrectionGroup group = new CorrectionGroup(correction.uuid(), correction.lifetime());
            // A dirty correction with no earlier commands for this actor life is skipped when it
            // matches what the target already holds.
            if (placement.dirty() && !history.hasHistoricalCommands(group) && !target.correction().differs(correction)) return;
            // The lease is captured, so the predicate rejects every state once vehicle control has
            // changed.
            final long lease = controlLease;
            final Predicate<PhysicalGraphState> applicable = state -> controlLease == lease && state.correctionTarget(actor, player, correction, controlLease) != null;
            final Runnable command = () -> {
                PhysicalMovementCorrection.apply(actor, correction);
                if (correction.teleport()) markTeleportTravel();
                positionSync = true;
            };
            // Non-teleport corrections go only into history at their own frame.
            if (!correction.teleport()) {
                history.schedule(placement.frame(), applicable, command, placement.dirty(), group);
                return;
            }
            // With completedFrame 40, live is 41. A pending teleport is scheduled there and also
            // run live. A past teleport is scheduled at its frame, and teleport travel is marked
            // at the live frame as well.
            final long live = history.completedFrame() + 1;
            if (placement.pending()) {
                if (history.schedule(live, applicable, command, false, group)) runLive(live, applicable, command);
            } else if (history.schedule(placement.frame(), applicable, command, placement.dirty(), group)
                && history.schedule(live, state -> true, this::markTeleportTravel, false)) runLive(live, state -> true, this::markTeleportTravel);
        }

        /**
         * Runs within the same prepareFrame, after any replay, and only if the history holds a
         * state before frame that passes applicable.
         */
        private void runLive(long frame, Predicate<PhysicalGraphState> applicable, Runnable command) {
            liveCommands.add(() -> {
                final PhysicalGraphState state = history.before(frame);
                if (state != null && applicable.test(state)) command.run();
            });
        }

        private void markTeleportTravel() {
            ((IBedrockTeleportTravel) player).viaFabricPlusBedrock$teleportTravel().markTeleported();
        }

        /**
         * Messages that do not match the player are dropped. Pending and dirty placements both
         * force the history to treat the mode as needing a replay.
         */
        private void scheduleMode(PlayerModeMessage message) {
            if (!BedrockPlayerModes.matches(player, message)) return;
            final MovementCorrectionTiming.Placement placement = message.timing().locate(history.oldestFrame(), history.completedFrame());
            if (placement == null) return;
            history.schedule(placement.frame(), state -> state.acceptsMode(player, message), () -> {
                BedrockPlayerModes.applyEvent(player, message);
                positionSync = true;
            }, placement.dirty() || placement.pending());
        }

        /**
         * Updates are applicable in any state; only the placement decides where they run.
         */
        private void scheduleUpdate(PlayerUpdateTiming timing, Runnable change) {
            final MovementCorrectionTiming.Placement placement = timing.timing().locate(history.oldestFrame(), history.completedFrame());
            if (placement == null) return;
            history.schedule(placement.frame(), state -> true, change, placement.dirty() || placement.pending());
        }

        /**
         * Applies the same identity checks as corrections. Non-vehicle motion is accepted only for
         * the player. Vehicle motion needs a root the player controls with local authority, whose
         * id, uuid, lifetime and epoch match the prediction context.
         */
        private Entity motionActor(ActorMotionCommand command) {
            final Entity actor = command.entityId() == player.getId() ? player : level.getEntity(command.entityId());
            if (
                actor == null
                    || actor.level() != level
                    || actor.isRemoved()
                    || !actor.getUUID().equals(command.uuid())
                    || !Objects.equals(BedrockActorState.liveLifetime(actor.getUUID()), command.lifetime())
            ) return null;
            if (!command.vehicle()) return actor == player ? actor : null;
            final var context = BedrockVehiclePredictions.context(player);
            return actor.getControllingPassenger() == player
                && actor.isLocalInstanceAuthoritative()
                && context != null
                && context.vehicle() != null
                && context.epoch() == command.vehicleEpoch()
                && context.vehicle().javaId() == actor.getId()
                && context.vehicle().javaUuid().equals(command.uuid())
                && context.vehicle().lifetime().equals(command.lifetime()) ? actor : null;
        }

        /**
         * The immediate lerp runs with applyingMotion set, so the motion hook passes it through
         * unrecorded. The command is still queued for placement into history.
         */
        private void receiveMotion(ActorMotionCommand command) {
            final Entity actor = motionActor(command);
            if (actor == null) return;
            applyingMotion = true;
            try {
                actor.lerpMotion(new Vec3(command.motion().x(), command.motion().y(), command.motion().z()));
            } finally {
                applyingMotion = false;
            }
            commands.add(new Motion(command));
        }

        /**
         * The actor is resolved again at scheduling time, since it may have changed since receipt.
         * Only vehicle motion is bound to the current lease.
         */
        private void scheduleMotion(ActorMotionCommand command) {
            final Entity actor = motionActor(command);
            if (actor == null) return;
            final long lease = controlLease;
            history.scheduleMotion(
                command.timing(),
                state -> (!command.vehicle() || controlLease == lease) && state.acceptsMotion(actor, player, command, controlLease),
                () -> {
                    actor.lerpMotion(new Vec3(command.motion().x(), command.motion().y(), command.motion().z()));
                    positionSync = true;
                }
            );
        }

        /**
         * Returns a new identity set, so callers can keep it while actors and members change.
         */
        private Set<Entity> allActors() {
            final Set<Entity> all = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            all.addAll(actors);
            all.addAll(members);
            return all;
        }

        /**
         * True when the vehicle is tracked, carries the player at any depth, or is about to take
         * the player.
         */
        private boolean relevant(Entity vehicle, List<Entity> passengers) {
            return actors.contains(vehicle) || vehicle.hasIndirectPassenger(player) || passengers.contains(player);
        }

        /**
         * Stamps the vehicle and its direct passengers with the current frame, which keeps them
         * past the next pruning.
         */
        private void trackVehicle(Entity vehicle) {
            actors.add(vehicle);
            frameActors.add(vehicle);
            lastSeen.put(vehicle, frame);
            trackMembers(vehicle.getPassengers());
        }

        private void trackMembers(Iterable<Entity> passengers) {
            passengers.forEach(actor -> {
                members.add(actor);
                frameMembers.add(actor);
                lastSeen.put(actor, frame);
            });
        }

        /**
         * Walks the riding graph both ways from the player, its root and the per-frame sets. Every
         * entity reached is stamped and added to members, so a second rider on the player's boat
         * is tracked too.
         */
        private Set<Entity> frameParticipants() {
            final Set<Entity> result = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            final ArrayDeque<Entity> pending = new ArrayDeque<>();
            pending.add(player.getRootVehicle());
            pending.add(player);
            pending.addAll(frameActors);
            pending.addAll(frameMembers);
            while (!pending.isEmpty()) {
                final Entity actor = pending.removeFirst();
                // Entities already visited are skipped, which ends the walk on cycles and shared
                // vehicles.
                if (!result.add(actor)) continue;
                pending.addAll(actor.getPassengers());
                if (actor.getVehicle() != null) pending.add(actor.getVehicle());
                lastSeen.put(actor, frame);
                members.add(actor);
            }
            return result;
        }

        /**
         * Physical state covers the player, its root and the frame's vehicles. Participants come
         * from a fresh graph walk, and the current lease is stored with the state.
         */
        private PhysicalGraphState captureFrame() {
            final Set<Entity> physical = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            physical.add(player);
            physical.add(player.getRootVehicle());
            physical.addAll(frameActors);
            return PhysicalGraphState.capture(physical, frameParticipants(), controlLease);
        }

        /**
         * The step is recorded immediately. It goes into the current frame only when that frame is
         * open and prepared, and otherwise waits in external.
         */
        private void admit(Set<Entity> involved, Runnable live, Runnable historical) {
            final PhysicalReplayContext.PhysicalStep step = new PhysicalReplayContext.PhysicalStep(
                level.getGameTime(),
                involved,
                Minecraft.getInstance().getCameraEntity(),
                frameParticipants(),
                live,
                historical
            );
            step.record();
            if (openFrame && prepared) history.record(step::replay);
            else external.add(step::replay);
        }

        private record NetworkFlags(boolean needsSync, boolean position, boolean velocity) {
        }

        private void record(Runnable step) {
            record(predictedActors(), step);
        }

        /**
         * With no open frame, the step just runs. Otherwise the frame is prepared first, so the
         * history has begun it before the step is appended.
         */
        private void record(Set<Entity> predictedActors, Runnable step) {
            if (!openFrame) {
                step.run();
                return;
            }
            prepareFrame();
            final PhysicalReplayContext.PhysicalStep recorded = observe(predictedActors, step);
            recorded.record();
            history.record(recorded::replay);
        }

        /**
         * Ties the step to the current game time, the camera entity and this frame's participants.
         */
        private PhysicalReplayContext.PhysicalStep observe(Set<Entity> predictedActors, Runnable step) {
            return new PhysicalReplayContext.PhysicalStep(
                level.getGameTime(),
                predictedActors,
                Minecraft.getInstance().getCameraEntity(),
                frameParticipants(),
                step
            );
        }

        /**
         * Always holds the player, plus the root only when it is a boat or horse the player
         * controls with local authority.
         */
        private Set<Entity> predictedActors() {
            final Set<Entity> result = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            result.add(player);
            final Entity root = player.getRootVehicle();
            if ((root instanceof AbstractBoat || root instanceof AbstractHorse) && root.getControllingPassenger() == player && root.isLocalInstanceAuthoritative()) result.add(root);
            return result;
        }
    }
}
