// Stand-in for the game's class net.minecraft.world.entity.animal.equine.SkeletonHorse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends AbstractHorse {
    public SkeletonHorse(final EntityType<? extends SkeletonHorse> type, final Level level) {
        super(type, level);
    }
}
