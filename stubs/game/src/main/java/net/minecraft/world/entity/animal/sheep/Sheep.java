// Stand-in for the game's class net.minecraft.world.entity.animal.sheep.Sheep.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends AgeableMob {
    public int eatAnimationTick;

    public Sheep(final EntityType<? extends Sheep> type, final Level level) {
        super(type, level);
    }
}
