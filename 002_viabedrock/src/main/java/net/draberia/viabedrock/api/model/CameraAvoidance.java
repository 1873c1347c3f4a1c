package net.draberia.viabedrock.api.model;

/**
 * Keeps a camera on the line from its pivot out of walls: when something lies between the pivot
 * and the requested camera, the camera is pulled in at once to clearance before the hit, and it
 * springs back out once the line is free.
 */
public final class CameraAvoidance {

    private final Settings settings;
    private State state;

    public CameraAvoidance(final Settings settings, final State state) {
        this.settings = settings;
        this.state = state;
    }

    public State state() {
        return this.state;
    }

    /**
     * Returns the resolved camera on the line from pivot through camera. Inside a solid block
     * nothing can be avoided, so the full radius is allowed. A null spring uses the settings'
     * rate, in radius per second.
     */
    public CameraPose.Vector advance(final float delta, final CameraPose.Vector pivot, final CameraPose.Vector camera, final float radius,
                                     final float clearance, final boolean insideSolid, final Float spring, final Raycast world) {
        final CameraPose.Vector line = camera.subtract(pivot);
        final float length = line.length();
        if (length == 0F) {
            this.state = new State(0F, 0F);
            return pivot;
        }
        final CameraPose.Vector direction = line.scale(1F / length);
        final float wanted = Math.min(radius, length);
        // Only a surface short of the camera keeps it clearance away.
        final float hit = insideSolid ? wanted : world.hitDistance(pivot, pivot.add(direction.scale(wanted)));
        final float allowed = hit < wanted ? Math.max(0F, hit - clearance) : wanted;
        final float current = this.state.radius();
        final float next;
        if (allowed <= current) {
            next = allowed;
        } else {
            final float rate = spring != null ? spring : this.settings.spring();
            next = Math.min(allowed, current + (allowed - current) * Math.min(1F, rate * delta));
        }
        this.state = new State(next, delta > 0F ? (next - current) / delta : 0F);
        return pivot.add(direction.scale(next));
    }

    /**
     * The rate at which the camera springs back out, per second.
     */
    public record Settings(float spring) {

        /**
         * The settings of a third-person boom camera.
         */
        public static Settings boom() {
            return new Settings(4F);
        }
    }

    /**
     * The resolved radius and how fast it changed last, per second.
     */
    public record State(float radius, float speed) {
    }

    /**
     * The world as the camera sees it.
     */
    public interface Raycast {
        /**
         * The distance from from to the first surface on the way to to, or the whole distance
         * when nothing is in the way.
         */
        float hitDistance(CameraPose.Vector from, CameraPose.Vector to);
    }

}
