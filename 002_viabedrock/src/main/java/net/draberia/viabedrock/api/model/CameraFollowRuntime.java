package net.draberia.viabedrock.api.model;

import java.util.Objects;
import java.util.UUID;
import java.util.function.LongFunction;

/**
 * Runs BOOM camera requests: the camera orbits behind an actor at the requested radius, turned by
 * the player's look, and is kept out of walls. It applies only to the camera request with the
 * follow state's sequence.
 */
public final class CameraFollowRuntime {

    private static final float CLEARANCE = 0.025F;

    private CameraFollowState state;
    private long turnSequence = -1L;
    private float pitch;
    private float yaw;
    private UUID lifetime;
    private CameraAvoidance avoidance;
    private CameraPose.Vector position;
    private CameraPose.Orientation orientation;

    /**
     * An older follow state than the current one is ignored.
     */
    public void accept(final CameraFollowState state) {
        if (this.state != null && state.sequence() < this.state.sequence()) {
            return;
        }
        this.state = state;
        this.avoidance = null;
        this.position = null;
    }

    /**
     * The player's look in degrees, which turns the boom of the request with that sequence.
     */
    public void input(final long sequence, final float pitch, final float yaw) {
        this.turnSequence = sequence;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public void clear() {
        this.state = null;
        this.turnSequence = -1L;
        this.lifetime = null;
        this.avoidance = null;
        this.position = null;
        this.orientation = null;
    }

    /**
     * Places the boom for this frame. The followed actor is the local one for target -1 and found
     * by unique id otherwise; without a sample there is no pose. A new actor lifetime starts the
     * wall avoidance over.
     */
    public void advance(final float delta, final Actor local, final LongFunction<Actor> actors, final World world) {
        this.position = null;
        if (this.state == null) {
            return;
        }
        final Actor actor = this.state.target() == -1L ? local : actors.apply(this.state.target());
        if (actor == null || actor.sample() == null) {
            return;
        }
        if (!Objects.equals(actor.lifetime(), this.lifetime)) {
            this.lifetime = actor.lifetime();
            this.avoidance = null;
        }
        final boolean turned = this.turnSequence == this.state.sequence();
        final float pitch = (float) Math.toRadians(turned ? this.pitch : 0F);
        final float yaw = (float) Math.toRadians(turned ? this.yaw : actor.sample().yaw());
        final CameraPose.Vector pivot = actor.sample().center().add(this.state.offset());
        final CameraPose.Vector requested = pivot.subtract(CameraPose.Vector.direction(pitch, yaw).scale(this.state.radius()));
        if (this.avoidance == null) {
            this.avoidance = new CameraAvoidance(CameraAvoidance.Settings.boom(), new CameraAvoidance.State(this.state.radius(), 0F));
        }
        this.position = this.avoidance.advance(delta, pivot, requested, this.state.radius(), CLEARANCE, world.insideSolidBlock(pivot), null, world);
        this.orientation = new CameraPose.Orientation(pitch, yaw);
    }

    /**
     * The boom pose for the camera request with the given sequence, or null when none was placed
     * for it this frame.
     */
    public CameraPose active(final long sequence, final float fov, final int renderingMode) {
        if (this.state == null || this.state.sequence() != sequence || this.position == null) {
            return null;
        }
        return new CameraPose(this.position, this.orientation, fov, renderingMode);
    }

    /**
     * An actor by its lifetime, with its sample or null while it has none.
     */
    public record Actor(UUID lifetime, Sample sample) {
    }

    /**
     * An actor's feet position, its centre and the way (degrees) it faces.
     */
    public record Sample(CameraPose.Vector position, CameraPose.Vector center, float yaw) {
    }

    /**
     * The world as the boom sees it.
     */
    public interface World extends CameraAvoidance.Raycast {
        boolean insideSolidBlock(CameraPose.Vector position);
    }

}
