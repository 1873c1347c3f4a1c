// Stand-in for the game's class net.minecraft.world.entity.animal.polarbear.PolarBear.
package net.minecraft.world.entity.animal.polarbear;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PolarBear extends AgeableMob {
    private float clientSideStandAnimationO;
    private float clientSideStandAnimation;

    public PolarBear(final EntityType<? extends PolarBear> type, final Level level) {
        super(type, level);
    }

    /**
     * Always 0 here; the game's bears animate standing up.
     */
    public float getStandingAnimationScale(final float partialTick) {
        return (this.clientSideStandAnimationO + (this.clientSideStandAnimation - this.clientSideStandAnimationO) * partialTick) / 6.0F;
    }
}
