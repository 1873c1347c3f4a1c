// Stand-in for the game's class net.minecraft.world.entity.animal.wolf.Wolf.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Wolf extends AgeableMob {
    public boolean isShaking;
    public float shakeAnim;
    private float interestedAngle;

    public Wolf(final EntityType<? extends Wolf> type, final Level level) {
        super(type, level);
    }

    /**
     * This stub ignores partialTick, unlike the game, which interpolates between the previous and
     * current angles.
     */
    public float getHeadRollAngle(final float partialTick) {
        return this.interestedAngle * 0.15F * (float) Math.PI;
    }
}
