/*
 * Applies Bedrock camera instructions to the client camera from static, frame-shared state.
 * Position snapshots arrive through accept and wait in a queue until frame drains them in sequence
 * order. Tracking and follow data go to their own runtimes, which are advanced on every frame.
 * beginFrame must run before perspective and frame: between the two, perspective reports the
 * requested mode, and after frame it reports the mode of the pose that was last rendered. The
 * death camera is ticked separately by tickDeath. It replaces the local pose while it is active,
 * and it forces a third-person view when the requested mode is local. clear resets all of this,
 * for example between connections.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.BedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraAudioListener;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTargetTracker;
import net.draberia.viabedrock.api.model.CameraTrackingRuntime;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerPosture;

/** Applies Bedrock camera-position requests and the death camera to the client camera. */
public final class BedrockCameraPosition {
    /**
     * These runtimes keep state across frames and are only reset by clear.
     */
    private static final CameraFollowRuntime FOLLOW = new CameraFollowRuntime();
    private static final CameraTrackingRuntime TRACKING = new CameraTrackingRuntime();
    private static final CameraPoseTimeline TIMELINE = new CameraPoseTimeline();
    private static final BedrockDeathCamera DEATH = new BedrockDeathCamera();
    /**
     * Indexed by CameraPose.renderingMode(), which frame fills with Mode ordinals.
     */
    private static final CameraPositionState.Mode[] MODES = CameraPositionState.Mode.values();
    private static LocalPlayer deathSubject;

    /**
     * Accepted snapshots wait here until the next frame; they are applied oldest first.
     */
    private static final Deque<CameraPositionState> PENDING = new ArrayDeque<>();
    private static CameraPositionState state = CameraPositionState.EMPTY;
    /**
     * Last pose that frame produced. A new timeline starts from it, and BOOM mode falls back to it
     * when there is no followed pose.
     */
    private static CameraPose rendered;
    /**
     * acceptedSequence filters incoming snapshots. appliedSequence tells whether a drained
     * snapshot directly follows the previous one.
     */
    private static long acceptedSequence = -1L;
    private static long appliedSequence = -1L;
    private static long previousFrame;
    /**
     * True from beginFrame until frame runs; it switches how perspective picks its mode.
     */
    private static boolean preparingTarget;
    private static float partialTick;

    private BedrockCameraPosition() {}

    /** Queues a camera-position snapshot unless it is not newer than the last accepted one. */
    public static void accept(final CameraPositionState snapshot) {
        // Duplicate or older sequences are dropped. After clear, any sequence of 0 or more is
        // accepted.
        if (snapshot.sequence() <= acceptedSequence) return;
        acceptedSequence = snapshot.sequence();
        PENDING.addLast(snapshot);
    }

    public static void accept(final CameraTrackingState snapshot) {
        TRACKING.accept(snapshot);
    }

    public static void accept(final CameraSplineState snapshot) {
        TRACKING.accept(snapshot);
    }

    public static void accept(final CameraFollowState snapshot) {
        FOLLOW.accept(snapshot);
    }

    /** Captures the turn only if a boom mode is the requested posture. */
    public static void turn(final float pitch, final float yaw) {
        // The newest request, whether still queued or already applied, decides whether turn input
        // is taken.
        final var requested = PENDING.isEmpty() ? state : PENDING.getLast();
        if (requested.mode() != CameraPositionState.Mode.BOOM
            || !Float.isFinite(pitch) || !Float.isFinite(yaw)) return;
        FOLLOW.input(requested.sequence(), pitch, yaw);
    }

    public static void clear() {
        DEATH.clear();
        deathSubject = null;
        FOLLOW.clear();
        TRACKING.clear();
        PENDING.clear();
        state = CameraPositionState.EMPTY;
        rendered = null;
        acceptedSequence = appliedSequence = -1L;
        previousFrame = 0L;
        preparingTarget = false;
        partialTick = 0.0F;
    }

    /**
     * Must run before perspective and frame in each render frame. partialTick is also used by
     * playerListener and by the actor samples.
     */
    public static void beginFrame(final float delta) {
        partialTick = delta;
        preparingTarget = true;
    }

    /** Advances the client-local death camera from the player's health and death time. */
    public static void tickDeath() {
        final var minecraft = Minecraft.getInstance();
        final var player = minecraft.player;
        // The death camera runs only on a Bedrock connection while the camera follows the local
        // player. Otherwise it is reset so that it starts fresh later.
        if (!BedrockInputPermissions.isBedrockConnection() || player == null || minecraft.getCameraEntity() != player) {
            DEATH.clear();
            deathSubject = null;
            return;
        }
        // A different player object, for example after a respawn, starts the death camera from
        // scratch.
        if (deathSubject != player) {
            DEATH.clear();
            deathSubject = player;
        }
        // Health at or below zero counts as dead. A tick while alive clears the death camera.
        DEATH.tick(player.getHealth() <= 0.0F, player.deathTime);
        if (DEATH.active() && !player.isRemoved()) {
            final var postureAccess = (IBedrockPlayerPosture) player;
            final PlayerPosture posture = DEATH.tickPosture(
                postureAccess.viaFabricPlusBedrock$posture(),
                BedrockPlayerPosture.space(player),
                player.isInWater());
            // A crawling or swimming posture overrides sneaking.
            player.setPose(posture.crawling() || posture.swimming() ? Pose.SWIMMING
                : posture.sneaking() ? Pose.CROUCHING : Pose.STANDING);
            postureAccess.viaFabricPlusBedrock$reportDeadPosture(posture);
        }
    }

    /** Whether the death camera is active while the requested mode is local. */
    public static boolean defaultDeathActive() {
        final var requested = PENDING.isEmpty() ? state : PENDING.getLast();
        return DEATH.active() && requested.mode() == CameraPositionState.Mode.LOCAL;
    }

    /** Computes the death field of view, scaled by the field-of-view effect setting. */
    public static float deathFieldOfView(final float fraction, final float base,
                                         final float effect) {
        return DEATH.projection(base, effect, fraction);
    }

    public static CameraAudioListener playerListener() {
        final var player = Minecraft.getInstance().player;
        // No separate listener is given in local mode, when player audio is off, or when there is
        // no player. A null result leaves the choice to the caller.
        if (state.mode() == CameraPositionState.Mode.LOCAL || !state.playerAudio() || player == null) return null;
        final var pose = player.getEyePosition(partialTick);
        return CameraAudioListener.player(
            new CameraPose.Vector((float) pose.x, (float) pose.y, (float) pose.z),
            player.getXRot(),
            player.getYRot());
    }

    public static CameraType perspective(final CameraType local) {
        // Outside target preparation, the death camera forces a view from behind whenever the
        // requested mode is local.
        if (!preparingTarget && defaultDeathActive()) return CameraType.THIRD_PERSON_BACK;
        final CameraPositionState.Mode mode;
        // While preparing, FREE and BOOM map to LOCAL, so the caller's own perspective is used.
        // Afterwards the mode comes from the rendered pose's rendering mode.
        if (preparingTarget) {
            final var requested = PENDING.isEmpty() ? state : PENDING.getLast();
            mode = requested.mode() == CameraPositionState.Mode.FREE
                || requested.mode() == CameraPositionState.Mode.BOOM
                ? CameraPositionState.Mode.LOCAL : requested.mode();
        } else {
            mode = state.mode() == CameraPositionState.Mode.LOCAL || rendered == null
                ? CameraPositionState.Mode.LOCAL : MODES[rendered.renderingMode()];
        }
        return switch (mode) {
            case LOCAL -> local;
            case FIRST_PERSON -> CameraType.FIRST_PERSON;
            case THIRD_PERSON, FREE, BOOM -> CameraType.THIRD_PERSON_BACK;
            case THIRD_PERSON_FRONT -> CameraType.THIRD_PERSON_FRONT;
        };
    }

    public static CameraPose frame(final CameraPose normal) {
        preparingTarget = false;
        final long now = System.nanoTime();
        // Wall-clock seconds since the last frame, never negative. It is 0 on the first frame
        // after clear, because previousFrame is then 0.
        final float delta = previousFrame == 0L ? 0 : Math.max(
            0,
            (now - previousFrame) / 1_000_000_000.0f);
        previousFrame = now;
        final var player = Minecraft.getInstance().player;
        final CameraPose local;
        // While dead, the orbit around the player's eye replaces the normal pose as the local
        // baseline.
        if (DEATH.active() && player != null) {
            final var eye = player.getEyePosition(partialTick);
            local = DEATH.pose(
                new CameraPose.Vector((float) eye.x, (float) eye.y, (float) eye.z),
                player.getYRot(partialTick),
                normal.fov(),
                delta,
                new BedrockCameraWorld(Minecraft.getInstance().level));
        } else local = normal;

        boolean reset = false;
        // Each drained snapshot becomes the current state. A local snapshot sets rendered to the
        // local pose directly; the others start a new timeline transition.
        while (!PENDING.isEmpty()) {
            final var snapshot = PENDING.removeFirst();
            state = snapshot;
            if (snapshot.mode() == CameraPositionState.Mode.LOCAL) rendered = local;
            else {
                // Only a live snapshot whose sequence follows the last applied one animates over
                // its duration. For example, with 4 applied, a live 5 eases in, while a 7 starts
                // with duration 0 and snaps.
                reset = snapshot.live() && snapshot.sequence() == appliedSequence + 1L;
                TIMELINE.begin(rendered != null ? rendered : local, reset ? snapshot
                    .duration() : 0.0f, snapshot.ease());
            }
            appliedSequence = snapshot.sequence();
            // Marks that a snapshot was drained this frame, so the timeline advance below uses a
            // zero step.
            reset = true;
        }
        // Both runtimes advance on every frame, even in local mode, so their state stays current.
        TRACKING.advance(delta, BedrockCameraPosition::targetActor);
        FOLLOW.advance(
            delta,
            localFollowActor(),
            BedrockCameraPosition::followActor,
            new BedrockCameraWorld(Minecraft.getInstance().level));
        // In local mode the result is the death pose when it replaced the normal pose, and
        // otherwise null.
        if (state.mode() == CameraPositionState.Mode.LOCAL) {
            rendered = local;
            return local != normal ? local : null;
        }

        final var tracked = TRACKING.active(
            state.sequence(),
            normal.fov(),
            CameraPositionState.Mode.FREE.ordinal());
        final var followed = FOLLOW.active(
            state.sequence(),
            normal.fov(),
            CameraPositionState.Mode.BOOM.ordinal());
        // FREE uses the tracking pose if there is one, else the fixed position and angles. BOOM
        // uses the follow pose, else the last rendered pose, else the normal one. Other modes keep
        // the normal pose and tag it with their own ordinal.
        final CameraPose target = switch (state.mode()) {
            case FREE -> tracked != null ? tracked : CameraPose.fromDegrees(
                state.position(),
                state.pitch(),
                state.yaw(),
                normal.fov(),
                CameraPositionState.Mode.FREE.ordinal());
            case BOOM -> followed != null ? followed : rendered != null ? rendered : normal;
            default -> new CameraPose(
                normal.position(),
                normal.orientation(),
                normal.fov(),
                state.mode().ordinal());
        };
        // A zero step on a frame that applied a snapshot makes a new transition start from its
        // beginning.
        rendered = TIMELINE.advance(reset ? 0 : delta, target, null);
        return rendered;
    }

    private static CameraTrackingRuntime.Actor targetActor(final long id) {
        final var actor = followActor(id);
        // Returns null when the actor is unknown or has no usable sample. Otherwise it keeps only
        // the center and yaw.
        return actor == null || actor.sample() == null ? null : new CameraTrackingRuntime.Actor(
            actor.lifetime(),
            new CameraTargetTracker.Sample(actor.sample().center(), actor.sample().yaw()));
    }

    private static CameraFollowRuntime.Actor localFollowActor() {
        final var player = Minecraft.getInstance().player;
        if (player == null) return null;
        final var record = BedrockActorState.state(player.getUUID());
        if (record == null) return null;
        final var position = player.getPosition(partialTick);
        final var point = new CameraPose.Vector(
            (float) position.x,
            (float) position.y,
            (float) position.z);
        // The local player's feet position is used as both sample points.
        return new CameraFollowRuntime.Actor(
            record.lifetime(),
            new CameraFollowRuntime.Sample(point, point, player.getYRot(partialTick)));
    }

    private static CameraFollowRuntime.Actor followActor(final long id) {
        final var level = Minecraft.getInstance().level;
        final var uuid = level == null ? null : BedrockActorState.uuidByUniqueId(id);
        if (uuid == null) return null;
        final var record = BedrockActorState.state(uuid);
        if (record == null) return null;
        final var entity = level.getEntity(uuid);
        final var bounds = BedrockActorState.bounds(uuid);
        // When the entity or its matching bounds are unavailable, the actor is still reported with
        // its lifetime but without a sample.
        if (entity == null || entity.isRemoved() || bounds == null
            || !bounds.lifetime().equals(record.lifetime())
            || bounds.height() == null) {
            return new CameraFollowRuntime.Actor(record.lifetime(), null);
        }
        // Height, scale and their product must be finite and non-negative, and the product must
        // stay below 1.0E9; otherwise there is no sample.
        if (!(Float.isFinite(bounds.height()) && !(bounds.height() < 0)
            && Float.isFinite(record.scale()) && !(record.scale() < 0)
            && Float.isFinite(bounds.height() * record.scale())
            && !(bounds.height() * record.scale() >= 1.0E9f))) {
            return new CameraFollowRuntime.Actor(record.lifetime(), null);
        }
        // The second sample point sits half the scaled height above the entity's position.
        final var scaledHeight = NativeActorBoundsMessage.scaledDimension(bounds.height(), record.scale());
        final var position = entity.getPosition(partialTick);
        return new CameraFollowRuntime.Actor(
            record.lifetime(),
            new CameraFollowRuntime.Sample(
                new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z),
                new CameraPose.Vector(
                    (float) position.x,
                    (float) position.y + scaledHeight * 0.5f,
                    (float) position.z),
                entity.getYRot(partialTick)));
    }
}
