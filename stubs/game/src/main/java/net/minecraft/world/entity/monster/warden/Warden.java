// Stand-in for the game's class net.minecraft.world.entity.monster.warden.Warden.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Warden extends Mob {
    private int tendrilAnimation;
    private int tendrilAnimationO;

    public Warden(final EntityType<? extends Warden> type, final Level level) {
        super(type, level);
    }

    /**
     * Always 0 here; the game animates tendrils per tick.
     */
    public float getTendrilAnimation(final float partialTick) {
        return (this.tendrilAnimationO + (this.tendrilAnimation - this.tendrilAnimationO) * partialTick) / 10.0F;
    }
}
