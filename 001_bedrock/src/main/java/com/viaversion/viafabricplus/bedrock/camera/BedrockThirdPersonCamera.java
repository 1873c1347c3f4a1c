/*
 * Turns the third-person camera pose into a boom distance by feeding the pivot and the line behind
 * it to a CameraAvoidance solver kept across frames. The public distance reads the camera, the
 * time since its previous call and the current level, then delegates to the package-private
 * overload. That overload creates the solver on first use, advances it one step and returns the
 * radius held in its state.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraAvoidance;
import net.draberia.viabedrock.api.model.CameraPose;

import org.joml.Vector3fc;

/**
 * Runs the Bedrock boom-avoidance solver for the third-person camera distance.
 */
public final class BedrockThirdPersonCamera {
    /**
     * Clearance passed to the solver on every advance call.
     */
    static final float CLEARANCE = 0.025F;

    /**
     * Stays null until the first distance call, so it also tells the public overload that no
     * previous frame time exists yet.
     */
    private CameraAvoidance avoidance;
    private long previousFrame;

    public float distance(final Camera camera, final float radius, final float spring) {
        final long now = System.nanoTime();
        // The first call yields 0 seconds, and a negative gap is clamped to 0; a gap of 16,666,667
        // ns gives about 0.0167 s.
        final float delta = avoidance == null ? 0.0F : Math.max(0.0F, (now - previousFrame) / 1_000_000_000F);
        previousFrame = now;

        final Vec3 position = camera.position();
        // The forward vector is negated below, so the solver receives the direction pointing
        // behind the camera.
        final Vector3fc forwards = camera.forwardVector();
        return distance(
            new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z),
            new CameraPose.Vector(-forwards.x(), -forwards.y(), -forwards.z()),
            radius,
            spring,
            delta,
            new BedrockCameraWorld(Minecraft.getInstance().level)
        );
    }

    float distance(
        final CameraPose.Vector pivot,
        final CameraPose.Vector backwards,
        final float radius,
        final float spring,
        final float delta,
        final CameraAvoidance.Raycast world
    ) {
        if (avoidance == null) {
            // The initial state uses the first call's radius; later calls pass their radius to
            // advance instead of rebuilding the solver.
            avoidance = new CameraAvoidance(CameraAvoidance.Settings.boom(), new CameraAvoidance.State(radius, 0.0F));
        }

        // The solver receives the original camera line; collision moves the resolved camera toward the pivot.
        final CameraPose.Vector camera = new CameraPose.Vector(
            pivot.x() + backwards.x() * radius,
            pivot.y() + backwards.y() * radius,
            pivot.z() + backwards.z() * radius
        );
        avoidance.advance(delta, pivot, camera, radius, CLEARANCE, false, spring, world);
        return avoidance.state().radius();
    }
}
