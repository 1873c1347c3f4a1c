// Stand-in for the game's class net.minecraft.world.entity.projectile.arrow.AbstractArrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public int shakeTime;

    protected AbstractArrow(final EntityType<? extends AbstractArrow> type, final Level level) {
        super(type, level);
    }
}
