// Stand-in for the game's class net.minecraft.world.entity.WalkAnimationState.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(final float target, final float factor, final float scale) {
        this.speedOld = this.speed;
        this.speed += (target - this.speed) * factor;
        this.position += this.speed * scale;
    }

    public float speed() {
        return this.speed;
    }

    public float speed(final float partialTick) {
        return this.speedOld + (this.speed - this.speedOld) * partialTick;
    }

    public float position() {
        return this.position;
    }

    public float position(final float partialTick) {
        return this.position - this.speed * (1.0F - partialTick);
    }
}
