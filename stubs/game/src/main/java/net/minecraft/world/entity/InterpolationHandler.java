// Stand-in for the game's class net.minecraft.world.entity.InterpolationHandler: the steps left towards a received position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;
    private Vec3 target = Vec3.ZERO;
    private int steps;

    public InterpolationHandler(final Entity entity) {
        this.entity = entity;
    }

    public void interpolate() {
        if (this.steps <= 0) return;
        final Vec3 position = this.entity.position();
        this.entity.setPos(position.lerp(this.target, 1.0 / this.steps));
        this.steps--;
    }

    public void cancel() {
        this.steps = 0;
    }
}
