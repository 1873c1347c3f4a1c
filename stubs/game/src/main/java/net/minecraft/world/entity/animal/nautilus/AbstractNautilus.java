// Stand-in for the game's class net.minecraft.world.entity.animal.nautilus.AbstractNautilus.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractNautilus extends AgeableMob {
    protected AbstractNautilus(final EntityType<? extends AbstractNautilus> type, final Level level) {
        super(type, level);
    }
}
