/*
 * Eases a vehicle's position toward each new spatial revision over STEPS ticks, so once-per-tick
 * callers see a smooth path, while a change of vehicle snaps without easing.
 */
package net.draberia.viabedrock.api.model.entity;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Interpolates a vehicle's position towards its latest position over a few ticks after each spatial change.
 */
final class NativeVehicleLerp {

    static final int STEPS = 3;

    private long vehicle = -1;
    private long revision;
    private Position3f position;
    private Position3f target;
    private int steps;

    /**
     * Each step covers 1/steps of the remaining gap, so steps 3, 2, 1 move 0 toward 9 through 3,
     * 6, 9; the returned value is the one held before this tick's step.
     */
    Position3f tick(final Entity vehicle) {
        final long revision = vehicle.spatialRevision();
        if (this.vehicle != vehicle.runtimeId() || this.position == null) {
            this.vehicle = vehicle.runtimeId();
            this.position = vehicle.position();
            this.steps = 0;
        } else if (this.revision != revision) {
            this.target = vehicle.position();
            this.steps = STEPS;
        }
        this.revision = revision;

        final Position3f reported = this.position;
        if (this.steps > 0) {
            final float t = 1.0F / this.steps--;
            this.position = new Position3f(
                reported.x() + (this.target.x() - reported.x()) * t,
                reported.y() + (this.target.y() - reported.y()) * t,
                reported.z() + (this.target.z() - reported.z()) * t
            );
        }
        return reported;
    }

}
