package net.draberia.viabedrock.api.model;

/**
 * Aims a camera at a tracked actor.
 */
public final class CameraTargetTracker {

    private CameraTargetTracker() {
    }

    /**
     * The orientation from the camera at from toward the actor's centre plus offset.
     */
    static CameraPose.Orientation aim(final CameraPose.Vector from, final Sample target, final CameraPose.Vector offset) {
        return CameraPose.Orientation.looking(from, target.center().add(offset));
    }

    /**
     * Where a tracked actor's centre is and which way (degrees) it faces.
     */
    public record Sample(CameraPose.Vector center, float yaw) {
    }

}
