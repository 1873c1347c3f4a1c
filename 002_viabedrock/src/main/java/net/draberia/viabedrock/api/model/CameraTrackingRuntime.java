package net.draberia.viabedrock.api.model;

import java.util.UUID;
import java.util.function.LongFunction;

/**
 * Runs the FREE camera requests that move by themselves: one that keeps looking at an actor and
 * one that travels a spline. Each applies only to the camera request with its sequence.
 */
public final class CameraTrackingRuntime {

    private CameraTrackingState tracking;
    private CameraSplineState spline;
    private float splineTime;
    private CameraTargetTracker.Sample target;

    public void accept(final CameraTrackingState state) {
        this.tracking = state;
        this.target = null;
    }

    public void accept(final CameraSplineState state) {
        this.spline = state;
        this.splineTime = 0F;
    }

    public void clear() {
        this.tracking = null;
        this.spline = null;
        this.splineTime = 0F;
        this.target = null;
    }

    /**
     * Moves the spline on by delta seconds and samples the tracked actor; an actor that is gone
     * or has no sample leaves the camera unaimed.
     */
    public void advance(final float delta, final LongFunction<Actor> actors) {
        if (this.spline != null) {
            this.splineTime += delta;
        }
        final Actor actor = this.tracking == null ? null : actors.apply(this.tracking.target());
        this.target = actor == null ? null : actor.sample();
    }

    /**
     * The pose for the camera request with the given sequence, or null when neither a spline nor
     * tracking belongs to it. A spline moves the camera and faces along its path unless an actor
     * is tracked too.
     */
    public CameraPose active(final long sequence, final float fov, final int renderingMode) {
        final boolean splined = this.spline != null && this.spline.sequence() == sequence;
        final boolean tracked = this.tracking != null && this.tracking.sequence() == sequence;
        if (!splined && !tracked) {
            return null;
        }
        final CameraPose.Vector position;
        CameraPose.Orientation orientation;
        if (splined) {
            final float progress = this.spline.duration() <= 0F ? 1F : this.splineTime / this.spline.duration();
            position = this.spline.at(progress);
            final CameraPose.Vector ahead = this.spline.at(progress + 0.01F);
            orientation = ahead.equals(position) ? new CameraPose.Orientation(0F, 0F) : CameraPose.Orientation.looking(position, ahead);
        } else {
            position = this.tracking.position();
            orientation = new CameraPose.Orientation(0F, 0F);
        }
        if (tracked && this.target != null) {
            orientation = CameraTargetTracker.aim(position, this.target, this.tracking.offset());
        }
        return new CameraPose(position, orientation, fov, renderingMode);
    }

    /**
     * An actor by its lifetime, with its sample or null while it has none.
     */
    public record Actor(UUID lifetime, CameraTargetTracker.Sample sample) {
    }

}
