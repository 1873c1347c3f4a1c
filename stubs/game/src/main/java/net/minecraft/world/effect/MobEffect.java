// Stand-in for the game's class net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
    private final int color;

    public MobEffect(final int color) {
        this.color = color;
    }

    public int getColor() {
        return this.color;
    }
}
