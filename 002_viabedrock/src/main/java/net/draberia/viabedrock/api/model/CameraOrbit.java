package net.draberia.viabedrock.api.model;

/**
 * A camera orbiting a centre on a sphere: yaw around the vertical axis and a polar angle from
 * straight up, both in radians. The orbit follows a target (radius and angles), which player
 * input turns; a positive follow rate makes the orbit spring toward the target instead of
 * jumping to it.
 */
public final class CameraOrbit {

    private final Settings settings;
    private State state;
    private Target target;

    public CameraOrbit(final Settings settings, final State state, final Target target) {
        this.settings = settings;
        this.state = state;
        this.target = this.limit(target);
    }

    public void target(final Target target) {
        this.target = this.limit(target);
    }

    /**
     * Turns the target by input, scaled by the sensitivities and inverted where the settings say.
     */
    public void input(final float yaw, final float polar) {
        this.target = this.limit(new Target(
            this.target.radius(),
            this.target.yaw() + yaw * this.settings.yawSensitivity() * (this.settings.invertYaw() ? -1F : 1F),
            this.target.polar() + polar * this.settings.polarSensitivity() * (this.settings.invertPolar() ? -1F : 1F)));
    }

    /**
     * Moves the orbit toward its target over delta seconds and returns the camera position around
     * center, no farther than maxDistance from anchor.
     */
    public CameraPose.Vector advance(final float delta, final CameraPose.Vector center, final CameraPose.Vector anchor, final float maxDistance) {
        final float rate = this.settings.followRate();
        if (rate <= 0F) {
            this.state = new State(this.target.radius(), this.target.yaw(), this.target.polar(), 0F, 0F, 0F);
        } else {
            // A critically damped spring per value; yaw takes the short way round.
            final float yawGap = (float) Math.IEEEremainder(this.target.yaw() - this.state.yaw(), Math.PI * 2);
            final float radiusSpeed = spring(this.state.radiusSpeed(), this.target.radius() - this.state.radius(), rate, delta);
            final float yawSpeed = spring(this.state.yawSpeed(), yawGap, rate, delta);
            final float polarSpeed = spring(this.state.polarSpeed(), this.target.polar() - this.state.polar(), rate, delta);
            this.state = new State(this.state.radius() + radiusSpeed * delta, this.state.yaw() + yawSpeed * delta,
                this.state.polar() + polarSpeed * delta, yawSpeed, polarSpeed, radiusSpeed);
        }
        final float horizontal = (float) Math.sin(this.state.polar());
        final CameraPose.Vector offset = new CameraPose.Vector(
            (float) Math.cos(this.state.yaw()) * horizontal, (float) Math.cos(this.state.polar()), (float) Math.sin(this.state.yaw()) * horizontal);
        final CameraPose.Vector position = center.add(offset.scale(this.state.radius()));
        final CameraPose.Vector fromAnchor = position.subtract(anchor);
        final float distance = fromAnchor.length();
        return distance > maxDistance ? anchor.add(fromAnchor.scale(maxDistance / distance)) : position;
    }

    private static float spring(final float speed, final float gap, final float rate, final float delta) {
        return speed + (rate * rate * gap - 2F * rate * speed) * delta;
    }

    /**
     * Clamps the polar angle, and wraps the yaw into its range when that spans a full turn or
     * clamps it otherwise.
     */
    private Target limit(final Target target) {
        final float span = this.settings.maxYaw() - this.settings.minYaw();
        final float yaw = span >= (float) (Math.PI * 2) - 1.0E-4F
            ? this.settings.minYaw() + (float) (((target.yaw() - this.settings.minYaw()) % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2))
            : Math.clamp(target.yaw(), this.settings.minYaw(), this.settings.maxYaw());
        return new Target(target.radius(), yaw, Math.clamp(target.polar(), this.settings.minPolar(), this.settings.maxPolar()));
    }

    /**
     * Input sensitivities, the follow rate per second (0 follows at once), the polar and yaw
     * limits, and whether each input axis is inverted.
     */
    public record Settings(float yawSensitivity, float polarSensitivity, float followRate, float minPolar, float maxPolar, float minYaw, float maxYaw,
                           boolean invertYaw, boolean invertPolar) {
    }

    public record State(float radius, float yaw, float polar, float yawSpeed, float polarSpeed, float radiusSpeed) {
    }

    public record Target(float radius, float yaw, float polar) {
    }

}
