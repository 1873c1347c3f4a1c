package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The latest server position of an actor and where the actor stood when the current physics step
 * began. Collision shapes taken during a step keep that step's Interpolation, so they can be
 * rebuilt at the same place when the step is replayed.
 */
public final class NativeMovementSources {

    private final ActorSpatialCommand command;
    private Interpolation interpolation = Interpolation.EMPTY;

    public NativeMovementSources(final ActorSpatialCommand command) {
        this.command = command;
    }

    public ActorSpatialCommand command() {
        return this.command;
    }

    /**
     * Takes the actor's Bedrock position at the start of a physics step.
     */
    public void beforePhysics(final Position3f position) {
        this.interpolation = new Interpolation(position);
    }

    public Interpolation interpolation() {
        return this.interpolation;
    }

    /**
     * The Bedrock position the actor had at the given step; for EMPTY, the latest step's position,
     * or the server position before any step.
     */
    public Position3f position(final Interpolation interpolation) {
        if (interpolation.position() != null) {
            return interpolation.position();
        }
        return this.interpolation.position() != null ? this.interpolation.position() : this.command.position();
    }

    /**
     * The box of an actor width wide and height high whose Bedrock position lies originOffset
     * above its feet.
     */
    public static CollisionContact.Box bounds(final Position3f position, final float width, final float height, final float originOffset) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || width < 0F || height < 0F || !Float.isFinite(originOffset)
            || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())) {
            throw new IllegalArgumentException("Invalid actor bounds");
        }
        final float feet = position.y() - originOffset;
        final float half = width / 2F;
        return new CollisionContact.Box(position.x() - half, feet, position.z() - half, position.x() + half, feet + height, position.z() + half);
    }

    /**
     * The position an actor had at the start of one physics step; EMPTY names no step.
     */
    public record Interpolation(Position3f position) {
        public static final Interpolation EMPTY = new Interpolation(null);
    }

}
