/*
 * Runs a client-local orbit camera for the dead player. tick starts it on the first dead tick and
 * counts ticks from then on, and any alive tick resets it. While it is active, tickPosture steps a
 * stored posture with a fixed input. pose orbits a fixed radius behind the body yaw and pulls in
 * against the world's collisions. The tick count also drives a field of view that widens over 120
 * ticks.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.draberia.viabedrock.api.model.CameraAvoidance;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraOrbit;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.util.BedrockTrigonometry;

/// Client-local orbit camera shown while the player is dead, indexed by the
/// player's death tick count.
final class BedrockDeathCamera {
    private static final float RADIUS = 8.0f;
    /**
     * Polar angle in radians. The orbit settings use it as both minimum and maximum, so the
     * elevation never changes.
     */
    private static final float POLAR = 1.0471976f;

    private boolean active;
    /**
     * The counter is a short, so casts keep it in that range.
     */
    private short ticks;
    private CameraOrbit orbit;
    private CameraAvoidance avoidance;
    private PlayerPosture posture;

    /**
     * The first dead tick seeds ticks from deathTime so a late start lines up; after that it
     * counts up, and a tick alive resets everything.
     */
    void tick(final boolean dead, final int deathTime) {
        if (!dead) {
            clear();
        } else if (active) ticks++;
        else {
            active = true;
            ticks = (short) deathTime;
        }
    }

    boolean active() {
        return active;
    }

    /// Advances the posture with a fixed death input while the camera is active.
    PlayerPosture tickPosture(final PlayerPosture alive, final PlayerPosture.Space space,
                              final boolean water) {
        if (!active) return alive;
        // The stored posture is seeded once from the live one and then evolves on its own until
        // clear.
        posture = (posture == null ? alive : posture).next(
            space,
            new PlayerPosture.Input(false, false, false, water, 0.0f, true));
        return posture;
    }

    float fieldOfView(final float fraction) {
        return fieldOfView(ticks, fraction);
    }

    /// Blends the death field of view toward the normal one by the effect scale.
    float projection(final float base, final float effect, final float fraction) {
        final var death = fieldOfView(fraction);
        // An effect of 1 gives the death value. Otherwise the value is blended from base, so with
        // base 70, a death value of 84 and an effect of 0.5 the result is 77.
        return effect == 1.0f ? death : base + effect * (death - base);
    }

    static float fieldOfView(final int ticks, final float fraction) {
        // The value rises over 120 ticks. At tick 0 it is 60; at 60 ticks the sine of a quarter-pi
        // step gives about 77; at 120 ticks or more it reaches about 84.
        float remaining = ((short) ticks + fraction) / 120.0f;
        remaining = Math.clamp(remaining, 0.0f, 1.0f);
        remaining = 0.4f * BedrockTrigonometry.sine(remaining * ((float) Math.PI / 2.0f));
        return (remaining + 1.0f) * 60.0f;
    }

    CameraPose pose(final CameraPose.Vector eye, final float bodyYaw, final float fov,
                    final float delta, final CameraFollowRuntime.World world) {
        final var target = new CameraOrbit.Target(
            RADIUS,
            (bodyYaw - 90.0f) * ((float) Math.PI / 180.0f),
            POLAR);
        // The orbit and avoidance are created on the first pose after clear and then keep their
        // smoothing state between frames.
        if (orbit == null) {
            orbit = new CameraOrbit(
                new CameraOrbit.Settings(
                    0, 0, 0, POLAR, POLAR, -(float) Math.PI, (float) Math.PI, false, false),
                new CameraOrbit.State(RADIUS, target.yaw(), POLAR, 0, 0, 0),
                target);
            avoidance = new CameraAvoidance(
                CameraAvoidance.Settings.boom(),
                new CameraAvoidance.State(RADIUS, 0));
        }
        // Zero input means only the body yaw target moves the orbit.
        orbit.target(target);
        orbit.input(0, 0);
        final var requested = orbit.advance(
            delta,
            eye,
            eye,
            Float.MAX_VALUE);
        final var position = avoidance.advance(
            delta,
            eye,
            requested,
            RADIUS,
            BedrockThirdPersonCamera.CLEARANCE,
            world.insideSolidBlock(eye),
            null,
            world);
        // The position comes from avoidance. Pitch is fixed at 30 degrees and the yaw follows the
        // body.
        return CameraPose.fromDegrees(
            position,
            30.0f,
            bodyYaw,
            fov,
            CameraPositionState.Mode.THIRD_PERSON.ordinal());
    }

    void clear() {
        active = false;
        ticks = 0;
        orbit = null;
        avoidance = null;
        posture = null;
    }
}
